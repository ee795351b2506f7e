package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;

/**
 * Stub of a parenthesized type.
 */
public interface TypeScriptParenthesizedTypeStub extends JSStubElement<TypeScriptParenthesizedType> {
}
