package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;

/**
 * Stub of a type operator such as keyof.
 */
public interface TypeScriptTypeOperatorStub extends JSStubElement<TypeScriptTypeOperator> {
}
