package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.psi.stubs.NamedStub;

/**
 * Stub of the key parameter of a mapped type.
 */
public interface TypeScriptMappedTypeParameterStub extends JSStubElement<TypeScriptMappedTypeParameter>, NamedStub<TypeScriptMappedTypeParameter> {
}
