package com.intellij.lang.javascript.integration;

/**
 * An error reported for a range of a file: {@link #getLine()}, {@link #getColumn()} start it and
 * {@link #getEndLine()}, {@link #getEndColumn()} end it (zero-based).
 */
public interface JSAnnotationRangeError extends JSAnnotationError {
  /**
   * Pairs with getLine() to bound the error's range.
   */
  int getEndLine();

  int getEndColumn();
}
