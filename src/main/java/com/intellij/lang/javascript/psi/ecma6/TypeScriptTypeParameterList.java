/*
 * A stub-backed JS element listing type parameters; getTypeParameters is never null, so callers
 * iterate without checking.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterListStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptTypeParameterList extends JSElement, StubBasedPsiElement<TypeScriptTypeParameterListStub> {
  @NotNull
  TypeScriptTypeParameter[] getTypeParameters();
}
