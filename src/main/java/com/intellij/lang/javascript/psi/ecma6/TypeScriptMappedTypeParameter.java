package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeParameterStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptMappedTypeParameter extends TypeScriptGenericOrMappedTypeParameter, JSNamedElement, StubBasedPsiElement<TypeScriptMappedTypeParameterStub> {
  @Nullable
  TypeScriptType getTypeElement_2();
}
