// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class InjectorMatchingEndFinder {
  private InjectorMatchingEndFinder() {
  }

  /**
   * Finds the end delimiter that closes the start delimiter just before {@code afterStartIdx}, counting nested
   * start-end pairs; gives its offset, or -1 when the text has none.
   */
  public static int findMatchingEnd(@NotNull String startSymbol, @NotNull String endSymbol, @NotNull String text, int afterStartIdx) {
    if (afterStartIdx < 0) return -1;
    int depth = 1;
    int i = afterStartIdx;
    while (i < text.length()) {
      if (text.startsWith(endSymbol, i)) {
        depth--;
        if (depth == 0) return i;
        i += endSymbol.length();
      }
      else if (!startSymbol.equals(endSymbol) && text.startsWith(startSymbol, i)) {
        depth++;
        i += startSymbol.length();
      }
      else {
        i++;
      }
    }
    return -1;
  }
}
