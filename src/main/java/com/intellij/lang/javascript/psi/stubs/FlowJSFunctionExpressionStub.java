package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.FlowJSFunctionExpression;

/**
 * Stub of a Flow function expression.
 */
public interface FlowJSFunctionExpressionStub extends JSFunctionExpressionStub<FlowJSFunctionExpression> {
}
