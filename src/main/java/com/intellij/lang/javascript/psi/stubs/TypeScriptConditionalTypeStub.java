package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;

/**
 * Stub of a conditional type; its types are stubbed children.
 */
public interface TypeScriptConditionalTypeStub extends JSStubElement<TypeScriptConditionalType> {
}
