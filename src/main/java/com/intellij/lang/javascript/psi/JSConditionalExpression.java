/*
 * Declares a conditional expression: the condition from JSConditionOwner plus nullable then and
 * else branches.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSConditionalExpression extends JSExpression, JSConditionOwner {
  @Nullable
  JSExpression getThen();

  @Nullable
  JSExpression getElse();
}
