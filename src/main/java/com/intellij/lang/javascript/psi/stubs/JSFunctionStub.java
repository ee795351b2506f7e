package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSFunction;

/**
 * Stub of a function declaration.
 */
public interface JSFunctionStub<T extends JSFunction> extends JSFunctionStubBase<T> {
}
