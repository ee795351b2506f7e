package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.psi.stubs.JSFunctionPropertyStub;

/**
 * Stub of a method of an object literal or class.
 */
public interface ES6FunctionPropertyStub<T extends ES6FunctionProperty> extends JSFunctionPropertyStub<T> {
}
