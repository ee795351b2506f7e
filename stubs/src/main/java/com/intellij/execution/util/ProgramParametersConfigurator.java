// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProgramParametersConfigurator {
  private static final Pattern ENV_MACRO = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)\\$");

  private ProgramParametersConfigurator() {
  }

  /**
   * Replaces {@code $NAME$} with the value of the environment variable NAME, leaving unknown ones as they are.
   */
  @Nullable
  public static String expandMacros(@Nullable String path) {
    if (path == null || path.indexOf('$') < 0) {
      return path;
    }
    Map<String, String> env = System.getenv();
    Matcher matcher = ENV_MACRO.matcher(path);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      String value = env.get(matcher.group(1));
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /**
   * Empty here; the IDE adds macro insertion to the field.
   */
  public static void addMacroSupport(@NotNull JComponent textField) {
  }
}
