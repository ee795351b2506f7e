package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.psi.StubBasedPsiElement;

public interface TypeScriptFunctionSignature extends TypeScriptFunction, JSFunctionSignature, TypeScriptTypeMember, StubBasedPsiElement<TypeScriptFunctionSignatureStub> {
}
