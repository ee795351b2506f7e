/*
 * A yield expression with an optional operand and a flag telling whether it is iterable.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSYieldExpression extends JSExpression {
  @Nullable
  JSExpression getExpression();

  boolean isIterable();
}
