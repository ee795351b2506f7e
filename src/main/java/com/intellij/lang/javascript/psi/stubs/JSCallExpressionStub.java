package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSCallExpression;

/**
 * Stub of a call that the indexes care about: a require or define call, or one that provides
 * implicit elements.
 */
public interface JSCallExpressionStub extends JSImplicitElementProviderStub<JSCallExpression> {
  /**
   * These flags are kept in the stub, so callers read them without loading the tree.
   */
  boolean isRequireCall();

  boolean isDefineCall();

  boolean keepsMethodExpression();
}
