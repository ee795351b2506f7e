package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptConstType;

/**
 * Stub of the const type of an "as const" cast.
 */
public interface TypeScriptConstTypeStub extends JSStubElement<TypeScriptConstType> {
}
