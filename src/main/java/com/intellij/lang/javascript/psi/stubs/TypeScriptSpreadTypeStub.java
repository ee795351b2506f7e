package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptSpreadType;

/**
 * Stub of a spread in a tuple type.
 */
public interface TypeScriptSpreadTypeStub extends JSStubElement<TypeScriptSpreadType> {
}
