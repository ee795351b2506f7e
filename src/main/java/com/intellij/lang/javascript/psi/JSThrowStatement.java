/*
 * A throw statement that is an exit point of its function and has an optional thrown expression.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSThrowStatement extends JSStatement, JSFunctionExitPoint {
  @Nullable
  JSExpression getExpression();
}
