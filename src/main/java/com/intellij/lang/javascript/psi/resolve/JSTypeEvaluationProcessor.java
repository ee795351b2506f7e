package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;

import org.jetbrains.annotations.Nullable;

/**
 * A type processor that keeps what it was given as a result.
 */
public interface JSTypeEvaluationProcessor extends JSTypeProcessor {
  /**
   * Null when nothing was found.
   */
  @Nullable
  JSTypeEvaluationResult getResult();
}
