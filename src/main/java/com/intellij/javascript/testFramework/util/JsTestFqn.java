package com.intellij.javascript.testFramework.util;

import com.intellij.openapi.util.text.StringUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The full name of a test: the names of its suites, outermost first, and its own name.
 */
public final class JsTestFqn {
  private JsTestFqn() {
  }

  /**
   * The names as the test runners show them: separated by spaces, e.g. "Calculator adds numbers".
   */
  @NotNull
  public static String getPresentableName(@NotNull List<String> names) {
    // Spaces inside names are not escaped, so ["a b", "c"] and ["a", "b c"] both give "a b c".
    return StringUtil.join(names, " ");
  }
}
