/*
 * A try statement with an optional guarded statement, its catch blocks and an optional finally
 * statement.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSTryStatement extends JSStatement {
  @Nullable
  JSStatement getStatement();

  @Nullable
  JSCatchBlock getCatchBlock();

  /**
   * Every catch block as a non-null array, while getCatchBlock gives at most a single one.
   */
  @NotNull
  JSCatchBlock[] getAllCatchBlocks();

  @Nullable
  JSStatement getFinallyStatement();
}
