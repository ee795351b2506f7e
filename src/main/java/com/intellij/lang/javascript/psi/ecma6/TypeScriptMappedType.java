/*
 * Describes a mapped type such as { [P in K]: T } built from a stub, with its key parameter, its
 * result type and its modifier flags.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptMappedType extends TypeScriptType, TypeScriptTypeParameterProvider, StubBasedPsiElement<TypeScriptMappedTypeStub> {
  @Nullable
  TypeScriptMappedTypeParameter getTypeParameter();

  @Nullable
  TypeScriptType getResultTypeElement();

  /**
   * The readonly flags and the optional flags each say whether that modifier is added or, for the
   * Minus forms, removed with a minus.
   */
  boolean isReadonly();

  boolean isMinusReadonly();

  boolean isOptional();

  boolean isMinusOptional();
}
