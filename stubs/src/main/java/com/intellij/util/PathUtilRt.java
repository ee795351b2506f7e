// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for system-independent paths.
 */
public final class PathUtilRt {
  private PathUtilRt() {
  }

  /**
   * The last part of the path, after its last separator (a trailing separator is ignored).
   */
  @NotNull
  public static String getFileName(@NotNull String path) {
    int end = path.length();
    while (end > 1 && isSeparator(path.charAt(end - 1))) {
      end--;
    }
    int start = end - 1;
    while (start >= 0 && !isSeparator(path.charAt(start))) {
      start--;
    }
    return path.substring(start + 1, end);
  }

  private static boolean isSeparator(char c) {
    return c == '/' || c == '\\';
  }
}
