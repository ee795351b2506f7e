/*
 * A spread expression that exposes its operand and a type computed for what it spreads.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSSpreadExpression extends JSExpression {
  @Nullable
  JSExpression getExpression();

  @Nullable
  JSType getInnerExpressionType();
}
