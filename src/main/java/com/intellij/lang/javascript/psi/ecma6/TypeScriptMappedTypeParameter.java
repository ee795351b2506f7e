package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeParameterStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * P of [P in K]: named, kept in stubs and usable as a generic parameter.
 */
public interface TypeScriptMappedTypeParameter extends TypeScriptGenericOrMappedTypeParameter, JSNamedElement, StubBasedPsiElement<TypeScriptMappedTypeParameterStub> {
  /**
   * The type the keys are taken from: K of [P in K].
   */
  @Nullable
  TypeScriptType getTypeElement();
}
