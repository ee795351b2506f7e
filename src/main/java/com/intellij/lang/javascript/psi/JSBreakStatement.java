/*
 * A break statement, with its optional label and the statement it breaks. Both may be null.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSBreakStatement extends JSStatement {
  @Nullable
  String getLabel();

  @Nullable
  JSStatement getStatementToBreak();
}
