package com.intellij.lang.javascript.integration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error an external tool (a compiler, a linter, a language service) reports for a place in a file.
 * Lines and columns are zero-based; -1 means the place is not known.
 */
public interface JSAnnotationError {
  int getLine();

  int getColumn();

  @NotNull
  String getDescription();

  /**
   * @return the text of the tooltip, if it differs from the description
   */
  @Nullable
  default String getTooltipText() {
    return null;
  }

  /**
   * @return the severity the tool reports the error with, such as "error" or "warning"
   */
  @Nullable
  String getCategory();

  /**
   * @return the file the error is in, if the error is not for the file it was asked for
   */
  @Nullable
  String getAbsoluteFilePath();
}
