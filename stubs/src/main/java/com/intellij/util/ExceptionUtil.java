// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  /**
   * The first message found along the chain of causes.
   */
  @Nullable
  public static String getMessage(@NotNull Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t.getMessage() != null) return t.getMessage();
      if (t.getCause() == t) break;
    }
    return null;
  }
}
