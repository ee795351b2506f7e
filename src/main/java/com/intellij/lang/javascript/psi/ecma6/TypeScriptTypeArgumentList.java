/*
 * The list of type arguments, <A, B>, built from a stub.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptTypeArgumentList extends JSElement, StubBasedPsiElement<TypeScriptTypeArgumentListStub> {
  /**
   * Never null; empty when the list holds no arguments.
   */
  @NotNull
  JSTypeDeclaration[] getTypeArguments();
}
