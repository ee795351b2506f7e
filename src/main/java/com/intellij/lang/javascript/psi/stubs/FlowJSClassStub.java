package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;

/**
 * Stub of a Flow class.
 */
public interface FlowJSClassStub extends ES6ClassStub {
}
