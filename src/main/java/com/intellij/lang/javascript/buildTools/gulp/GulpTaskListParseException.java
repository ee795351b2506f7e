/*
 * A checked exception with a required message and an optional cause, which may be null; both
 * constructors pass them straight to Exception.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The output of "gulp --tasks" cannot be read.
 */
public class GulpTaskListParseException extends Exception {
  public GulpTaskListParseException(@NotNull String message) {
    super(message);
  }

  public GulpTaskListParseException(@NotNull String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
