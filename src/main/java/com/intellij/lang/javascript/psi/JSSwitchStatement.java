/*
 * A switch statement with an optional tested expression and its case clauses, given as an array
 * that is never null.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSSwitchStatement extends JSStatement {
  @Nullable
  JSExpression getSwitchExpression();

  @NotNull
  JSCaseClause[] getCaseClauses();
}
