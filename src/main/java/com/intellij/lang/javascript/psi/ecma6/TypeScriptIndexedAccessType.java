/*
 * Describes an indexed access type such as T[K], built from a stub.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexedAccessTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptIndexedAccessType extends TypeScriptType, StubBasedPsiElement<TypeScriptIndexedAccessTypeStub> {
  /**
   * The indexed type, T of T[K].
   */
  @Nullable
  TypeScriptType getOwnerTypeElement();

  /**
   * The index type, K of T[K].
   */
  @Nullable
  TypeScriptType getParameterTypeElement();
}
