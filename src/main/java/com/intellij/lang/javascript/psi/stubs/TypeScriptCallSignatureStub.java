package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;

/**
 * Stub of a call or construct signature of a type.
 */
public interface TypeScriptCallSignatureStub extends JSFunctionStubBase<TypeScriptCallSignature> {
}
