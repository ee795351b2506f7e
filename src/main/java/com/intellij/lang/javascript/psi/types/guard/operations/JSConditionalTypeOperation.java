/*
 * Declares an inverse test against another operation and mergeCondition, which returns an
 * operation.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import org.jetbrains.annotations.NotNull;

public interface JSConditionalTypeOperation {
  boolean isInverse(@NotNull JSTypeOperation other);

  @NotNull
  JSTypeOperation mergeCondition();
}
