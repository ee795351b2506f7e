/*
 * Describes a type written as a name with optional type arguments, built from a stub.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSingleTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptSingleType extends TypeScriptType, TypeScriptTypeArgumentsListOwner, StubBasedPsiElement<TypeScriptSingleTypeStub> {
  /**
   * The dotted name of the type as written, or null.
   */
  @Nullable
  String getQualifiedTypeName();

  @Nullable
  JSReferenceExpression getReferenceExpression();

  /**
   * Never null; empty when no type arguments are given.
   */
  @NotNull
  JSTypeDeclaration[] getTypeArguments();
}
