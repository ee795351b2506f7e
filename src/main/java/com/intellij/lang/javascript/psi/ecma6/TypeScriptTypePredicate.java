/*
 * A stub-backed TypeScript type exposing a guard type, the matching parameter and its name
 * identifier, the parameter name as text, and whether it refers to this.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypePredicateStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypePredicate extends TypeScriptType, StubBasedPsiElement<TypeScriptTypePredicateStub> {
  @Nullable
  JSType getGuardType();

  @Nullable
  JSParameter getParameterMatchName();

  @Nullable
  PsiElement getNameIdentifier();

  @Nullable
  String getParameterName();

  boolean isThisType();
}
