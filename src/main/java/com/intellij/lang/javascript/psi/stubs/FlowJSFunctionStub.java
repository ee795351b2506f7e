package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.FlowJSFunction;

/**
 * Stub of a Flow function declaration.
 */
public interface FlowJSFunctionStub extends JSFunctionStub<FlowJSFunction> {
}
