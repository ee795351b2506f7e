package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;

/**
 * Stub of an array type; the element type is its child stub.
 */
public interface TypeScriptArrayTypeStub extends JSStubElement<TypeScriptArrayType> {
}
