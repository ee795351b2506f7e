/*
 * A declared variable that knows its declaring statement, its scope and whether it is local. It
 * also provides a shared empty array and a factory for arrays.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.Nullable;

public interface JSVariable extends JSFieldVariable {
  JSVariable[] EMPTY_ARRAY = new JSVariable[0];
  /**
   * A count of 0 returns the shared EMPTY_ARRAY without allocating. A count of 3 gives a new array
   * of three nulls.
   */
  ArrayFactory<JSVariable> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSVariable[count];

  @Nullable
  JSVarStatement getStatement();

  boolean isLocal();

  boolean hasBlockScope();

  @Nullable
  PsiElement getDeclarationScope();

  @Nullable
  String getLiteralOrReferenceInitializerText();

  @Deprecated
  @Nullable
  String getTypeString();
}
