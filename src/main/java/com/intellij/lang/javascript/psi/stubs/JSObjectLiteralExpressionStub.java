package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;

/**
 * Stub of an object literal whose properties are stubbed.
 */
public interface JSObjectLiteralExpressionStub extends JSStubElement<JSObjectLiteralExpression> {
}
