package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;

/**
 * Stub of a type argument list.
 */
public interface TypeScriptTypeArgumentListStub extends JSStubElement<TypeScriptTypeArgumentList> {
}
