package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * Statements and expressions with a condition.
 */
public interface JSConditionOwner extends JSElement {
  /**
   * Nullable; callers must handle an owner whose condition is missing.
   */
  @Nullable
  JSExpression getCondition();
}
