package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterDefault;

/**
 * Stub of the default of a type parameter.
 */
public interface TypeScriptTypeParameterDefaultStub extends JSStubElement<TypeScriptTypeParameterDefault> {
}
