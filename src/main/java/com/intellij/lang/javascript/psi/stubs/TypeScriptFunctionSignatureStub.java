package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;

/**
 * Stub of a method signature.
 */
public interface TypeScriptFunctionSignatureStub extends TypeScriptFunctionStub<TypeScriptFunctionSignature> {
}
