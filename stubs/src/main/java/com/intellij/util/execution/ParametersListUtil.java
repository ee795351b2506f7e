// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.execution;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Command-line parameters as one string: separated by white space, double quotes group a parameter
 * that contains white space, a backslash before a quote keeps the quote.
 */
public final class ParametersListUtil {
  private ParametersListUtil() {
  }

  @NotNull
  public static List<String> parse(@NotNull String parameterString) {
    return parse(parameterString, false);
  }

  @NotNull
  public static List<String> parse(@NotNull String parameterString, boolean keepQuotes) {
    List<String> params = new ArrayList<>();
    StringBuilder token = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < parameterString.length(); i++) {
      char c = parameterString.charAt(i);
      if (c == '\\' && i + 1 < parameterString.length() && parameterString.charAt(i + 1) == '"') {
        if (keepQuotes) token.append(c);
        token.append('"');
        hasToken = true;
        i++;
      }
      else if (c == '"') {
        inQuotes = !inQuotes;
        if (keepQuotes) token.append(c);
        hasToken = true;
      }
      else if (!inQuotes && Character.isWhitespace(c)) {
        if (hasToken) {
          params.add(token.toString());
          token.setLength(0);
          hasToken = false;
        }
      }
      else {
        token.append(c);
        hasToken = true;
      }
    }
    if (hasToken) {
      params.add(token.toString());
    }
    return params;
  }

  /**
   * The parameters as one string that {@link #parse(String)} reads back.
   */
  @NotNull
  public static String join(@NotNull List<String> parameters) {
    StringBuilder result = new StringBuilder();
    for (String parameter : parameters) {
      if (result.length() > 0) result.append(' ');
      String escaped = parameter.replace("\"", "\\\"");
      boolean quote = parameter.isEmpty() || parameter.chars().anyMatch(Character::isWhitespace);
      result.append(quote ? '"' + escaped + '"' : escaped);
    }
    return result.toString();
  }
}
