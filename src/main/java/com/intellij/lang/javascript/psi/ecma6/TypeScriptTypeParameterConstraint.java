/*
 * A stub-backed JS element wrapping one type, which getTypeElement returns, or null when no type
 * is present.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterConstraintStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeParameterConstraint extends JSElement, StubBasedPsiElement<TypeScriptTypeParameterConstraintStub> {
  @Nullable
  TypeScriptType getTypeElement();
}
