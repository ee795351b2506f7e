package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.psi.stubs.NamedStub;

/**
 * Stub of a type parameter; it keeps the name.
 */
public interface TypeScriptTypeParameterStub extends JSStubElement<TypeScriptTypeParameter>, NamedStub<TypeScriptTypeParameter> {
}
