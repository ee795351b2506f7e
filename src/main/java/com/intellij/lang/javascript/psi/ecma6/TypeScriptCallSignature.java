package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptCallSignatureStub;
import com.intellij.psi.StubBasedPsiElement;

public interface TypeScriptCallSignature extends TypeScriptFunction, TypeScriptTypeMember, JSRecordType.CallSignature, StubBasedPsiElement<TypeScriptCallSignatureStub> {
}
