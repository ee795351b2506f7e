/*
 * A block statement that is also a statement list, and gives its statements as a non-null array.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;

public interface JSBlockStatement extends JSStatement, JSStatementList {
  @NotNull
  JSStatement[] getStatements();
}
