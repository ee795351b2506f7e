// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class StringUtilRt {
  /**
   * Replaces every line break ("\r\n", "\r", "\n") by the given separator.
   */
  @NotNull
  @Contract(pure = true)
  public static String convertLineSeparators(@NotNull CharSequence text, @NotNull String newSeparator) {
    StringBuilder result = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\r') {
        result.append(newSeparator);
        if (i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
      }
      else if (c == '\n') {
        result.append(newSeparator);
      }
      else {
        result.append(c);
      }
    }
    return result.toString();
  }

  @Contract(pure = true)
  public static boolean endsWithIgnoreCase(@NotNull CharSequence text, @NotNull CharSequence suffix) {
    int l1 = text.length();
    int l2 = suffix.length();
    if (l1 < l2) return false;
    for (int i = l1 - 1; i >= l1 - l2; i--) {
      if (Character.toLowerCase(text.charAt(i)) != Character.toLowerCase(suffix.charAt(i + l2 - l1))) return false;
    }
    return true;
  }
}
