package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSNewExpression;

/**
 * Stub of a new expression that provides implicit elements.
 */
public interface JSNewExpressionStub extends JSImplicitElementProviderStub<JSNewExpression> {
}
