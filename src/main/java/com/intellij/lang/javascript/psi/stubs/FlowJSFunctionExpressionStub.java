package com.intellij.lang.javascript.psi.stubs;

/**
 * Stub of a Flow function expression; Flow function expressions are TypeScript-like function
 * expressions, so it is one of their stubs.
 */
public interface FlowJSFunctionExpressionStub extends TypeScriptFunctionExpressionStub {
}
