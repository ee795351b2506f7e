// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class NameUtil {
  private NameUtil() {
  }

  /**
   * Splits an identifier into its words: at case changes ({@code fooBar}, {@code XMLHttp}), digits and underscores.
   */
  public static String @NotNull [] nameToWords(@NotNull String name) {
    List<String> words = new ArrayList<>();
    int start = 0;
    for (int i = 1; i <= name.length(); i++) {
      boolean split = i == name.length();
      if (!split) {
        char prev = name.charAt(i - 1);
        char c = name.charAt(i);
        split = c == '_' || prev == '_' ||
                Character.isDigit(c) != Character.isDigit(prev) ||
                Character.isUpperCase(c) && !Character.isUpperCase(prev) ||
                Character.isUpperCase(prev) && Character.isUpperCase(c) && i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
      }
      if (split) {
        if (start < i) words.add(name.substring(start, i));
        start = i;
      }
    }
    List<String> result = new ArrayList<>();
    for (String word : words) {
      if (!word.equals("_")) result.add(word);
    }
    return result.toArray(new String[0]);
  }

  /**
   * The name and the names made of its trailing words, lower-cased at the start: {@code fooBarBaz} gives
   * {@code fooBarBaz, barBaz, baz}.
   */
  public static String @NotNull [] getSuggestionsByName(@NotNull String name, @NotNull String prefix, @NotNull String suffix,
                                                        boolean upperCaseStyle, boolean preferLongerNames, boolean isArray) {
    // isArray is ignored in this stub, unlike IntelliJ, which pluralizes the last word for array
    // names.
    String[] words = nameToWords(name);
    List<String> result = new ArrayList<>();
    for (int i = 0; i < words.length; i++) {
      StringBuilder builder = new StringBuilder();
      for (int j = i; j < words.length; j++) {
        String word = words[j];
        if (upperCaseStyle) {
          if (builder.length() > 0) builder.append('_');
          builder.append(word.toUpperCase());
        }
        else {
          builder.append(builder.length() == 0 ? Character.toLowerCase(word.charAt(0)) + word.substring(1)
                                               : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
      }
      result.add(prefix + builder + suffix);
    }
    if (!preferLongerNames) java.util.Collections.reverse(result);
    return result.toArray(new String[0]);
  }
}
