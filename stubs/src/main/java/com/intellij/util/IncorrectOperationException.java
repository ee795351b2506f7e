// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when a change to the code cannot be made.
 */
public class IncorrectOperationException extends RuntimeException {
  public IncorrectOperationException() {
  }

  public IncorrectOperationException(@Nullable String message) {
    super(message);
  }

  public IncorrectOperationException(@Nullable Throwable cause) {
    super(cause);
  }

  public IncorrectOperationException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
