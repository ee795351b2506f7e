// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ordered parameters of a command line.
 */
public final class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  @NotNull
  public List<String> getList() {
    return Collections.unmodifiableList(myParameters);
  }

  @NotNull
  public List<String> getParameters() {
    return Collections.unmodifiableList(myParameters);
  }

  public void add(@Nullable String parameter) {
    if (parameter != null) {
      myParameters.add(parameter);
    }
  }

  public void addAll(@NotNull String... parameters) {
    for (String parameter : parameters) {
      add(parameter);
    }
  }

  public void addAll(@NotNull List<String> parameters) {
    for (String parameter : parameters) {
      add(parameter);
    }
  }

  public void set(int index, @NotNull String parameter) {
    myParameters.set(index, parameter);
  }

  public void clearAll() {
    myParameters.clear();
  }

  @Override
  public String toString() {
    return myParameters.toString();
  }

  /**
   * Splits a parameter string at unquoted whitespace; double quotes group words and are dropped.
   */
  @NotNull
  public static String[] parse(@NotNull String string) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c == '"') {
        inQuotes = !inQuotes;
        hasToken = true;
      }
      else if (c == '\\' && i + 1 < string.length() && string.charAt(i + 1) == '"') {
        current.append('"');
        hasToken = true;
        i++;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (hasToken) {
          result.add(current.toString());
          current.setLength(0);
          hasToken = false;
        }
      }
      else {
        current.append(c);
        hasToken = true;
      }
    }
    if (hasToken) {
      result.add(current.toString());
    }
    return result.toArray(new String[0]);
  }

  @NotNull
  public static String join(@NotNull List<String> parameters) {
    StringBuilder builder = new StringBuilder();
    for (String parameter : parameters) {
      if (builder.length() > 0) builder.append(' ');
      boolean quote = parameter.isEmpty() || parameter.chars().anyMatch(Character::isWhitespace);
      if (quote && !(parameter.startsWith("\"") && parameter.endsWith("\"") && parameter.length() > 1)) {
        builder.append('"').append(parameter.replace("\"", "\\\"")).append('"');
      }
      else {
        builder.append(parameter);
      }
    }
    return builder.toString();
  }
}
