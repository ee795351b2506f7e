/*
 * A spread type, built from a stub, giving the type that is spread.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptSpreadTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptSpreadType extends TypeScriptType, StubBasedPsiElement<TypeScriptSpreadTypeStub> {
  @Nullable
  TypeScriptType getInnerType();
}
