/*
 * A loop with a condition and a body statement that may be null.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSLoopStatement extends JSStatement, JSConditionOwner {
  @Nullable
  JSStatement getBody();
}
