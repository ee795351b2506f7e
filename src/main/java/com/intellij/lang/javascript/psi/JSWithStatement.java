/*
 * A with statement that has an optional object expression and an optional body statement.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSWithStatement extends JSStatement {
  @Nullable
  JSExpression getExpression();

  @Nullable
  JSStatement getStatement();
}
