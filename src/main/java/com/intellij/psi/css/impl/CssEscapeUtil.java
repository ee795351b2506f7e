package com.intellij.psi.css.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Escaping of names that are written as CSS identifiers.
 */
public final class CssEscapeUtil {
  private CssEscapeUtil() {
  }

  /**
   * The name as an identifier: characters an identifier cannot hold get a backslash before them, and
   * a leading digit is written as a hex escape ("1a" gives "\31 a").
   */
  @NotNull
  public static String escapeSpecialCssChars(@NotNull String name) {
    StringBuilder result = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (i == 0 && c >= '0' && c <= '9') {
        // Only a digit at index 0 is escaped: '1' is 0x31, giving "\31 ". The trailing space ends
        // the escape, so a following "a" is not read as hex.
        result.append('\\').append(Integer.toHexString(c)).append(' ');
      }
      else if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c >= 0x80) {
        result.append(c);
      }
      else {
        result.append('\\').append(c);
      }
    }
    return result.toString();
  }
}
