/*
 * An infer type of a conditional type, built from a stub, that is itself a generic parameter.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptInferTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptInferType extends TypeScriptType, TypeScriptGenericOrMappedTypeParameter, StubBasedPsiElement<TypeScriptInferTypeStub> {
  /**
   * The name that infer introduces, or null.
   */
  @Nullable
  String getVariableName();
}
