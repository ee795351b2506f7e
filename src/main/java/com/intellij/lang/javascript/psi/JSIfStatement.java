/*
 * An if statement whose then and else branches may each be null.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSIfStatement extends JSStatement, JSConditionOwner {
  @Nullable
  JSStatement getThen();

  @Nullable
  JSStatement getElse();
}
