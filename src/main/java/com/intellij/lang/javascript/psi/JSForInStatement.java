package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSForInStatement extends JSLoopStatement {
  @Nullable
  JSVarStatement getVarDeclaration();

  @Nullable
  JSExpression getVariableExpression();

  @Nullable
  JSExpression getCollectionExpression();

  /**
   * The declaration of the loop variable, null when the loop assigns to an existing reference or pattern.
   */
  @Nullable
  default JSVarStatement getDeclarationStatement() {
    return getVarDeclaration();
  }

  /**
   * One interface serves several forms of the loop; these flags tell which form the statement is.
   */
  boolean isForEach();

  boolean isForAwait();
}
