/*
 * Declares a switch case clause: a statement list with a default flag, optional case expression
 * and owning switch.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSCaseClause extends JSStatementList {
  boolean isDefault();

  @Nullable
  JSExpression getCaseExpression();

  @Nullable
  JSSwitchStatement getSwitchStatement();
}
