package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSFunctionExpression;

/**
 * Stub of a function expression, which also tells arrow functions apart.
 */
public interface JSFunctionExpressionStub<T extends JSFunctionExpression> extends JSFunctionStubBase<T> {
  /**
   * Kept in the stub, so the arrow form is known without parsing the function.
   */
  boolean isArrowFunction();

  boolean isShorthandArrowFunction();
}
