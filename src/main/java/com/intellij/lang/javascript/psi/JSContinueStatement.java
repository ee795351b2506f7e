/*
 * Declares a continue statement with its nullable label and the statement it continues.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSContinueStatement extends JSStatement {
  @Nullable
  String getLabel();

  @Nullable
  JSStatement getStatementToContinue();
}
