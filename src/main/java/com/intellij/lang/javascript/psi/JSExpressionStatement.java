/*
 * A statement consisting of one expression, which getExpression may return as null.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSExpressionStatement extends JSStatement {
  @Nullable
  JSExpression getExpression();
}
