/*
 * A class written as an expression, typed with ES6ClassStub stubs.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;

public interface ES6ClassExpression extends ES6Class, JSClassExpression<ES6ClassStub> {
}
