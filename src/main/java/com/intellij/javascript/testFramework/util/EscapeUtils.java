package com.intellij.javascript.testFramework.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins names into one string with a separator and splits them back: a separator or a backslash inside a name is
 * escaped with a backslash, so "a.b" and "c" joined with '.' give "a\.b.c", which splits into "a.b" and "c".
 */
public final class EscapeUtils {
  private static final char ESCAPE = '\\';

  private EscapeUtils() {
  }

  @NotNull
  public static String join(@NotNull List<String> names, char separator) {
    StringBuilder result = new StringBuilder();
    // An empty list gives "", which splits back into one empty name rather than into no names.
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) {
        result.append(separator);
      }
      String name = names.get(i);
      for (int j = 0; j < name.length(); j++) {
        char c = name.charAt(j);
        // The backslash is escaped as well, so a name ending in it stays apart: "a\" and "b" give
        // "a\\.b".
        if (c == separator || c == ESCAPE) {
          result.append(ESCAPE);
        }
        result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * The names of a string joined with {@link #join}; an escape at the very end is kept as it is.
   */
  @NotNull
  public static List<String> split(@NotNull String str, char separator) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // A lone backslash as the last character is kept as it is.
      if (c == ESCAPE && i + 1 < str.length()) {
        current.append(str.charAt(++i));
      }
      else if (c == separator) {
        result.add(current.toString());
        current.setLength(0);
      }
      else {
        current.append(c);
      }
    }
    // The last name is always added, so "a." gives "a" and "".
    result.add(current.toString());
    return result;
  }
}
