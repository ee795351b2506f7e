/*
 * An expression in parentheses, whose inner expression may be null.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSParenthesizedExpression extends JSExpression {
  @Nullable
  JSExpression getInnerExpression();
}
