package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.javascript.psi.stubs.JSClassStub;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;

/**
 * Stub of an ES6 class declaration or class expression.
 */
public interface ES6ClassStub extends JSClassStub<ES6Class>, JSImplicitElementProviderStub<ES6Class> {
}
