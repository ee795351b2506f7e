/*
 * A for loop that exposes its declaration or initializer and its update, any of which may be null.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSForStatement extends JSLoopStatement, JSConditionOwner {
  @Nullable
  JSVarStatement getVarDeclaration();

  @Nullable
  JSExpression getInitialization();

  @Nullable
  JSExpression getUpdate();
}
