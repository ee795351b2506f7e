package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSLiteralExpression;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a literal that matters to the indexes, such as a module name.
 */
public interface JSLiteralExpressionStub extends JSImplicitElementProviderStub<JSLiteralExpression> {
  /**
   * May be null; callers must check before using it as an index key.
   */
  @Nullable
  String getSignificantValue();
}
