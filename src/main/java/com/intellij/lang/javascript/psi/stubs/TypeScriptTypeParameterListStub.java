package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;

/**
 * Stub of a type parameter list.
 */
public interface TypeScriptTypeParameterListStub extends JSStubElement<TypeScriptTypeParameterList> {
}
