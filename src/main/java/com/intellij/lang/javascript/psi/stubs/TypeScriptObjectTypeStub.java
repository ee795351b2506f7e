package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;

/**
 * Stub of an object type; its members are child stubs.
 */
public interface TypeScriptObjectTypeStub extends JSStubElement<TypeScriptObjectType> {
}
