/*
 * Holds a JSHint option name for completion, with surrounding quotes stripped, so a quoted key
 * such as "bitwise" becomes bitwise.
 */
package com.intellij.lang.javascript.linter.jshint.config;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public class JSHintOptionCompletionObject {
  public JSHintOptionCompletionObject(@NotNull String name) {
    myName = StringUtil.stripQuotesAroundValue(name);
  }

  private final String myName;

  @NotNull
  public String getName() {
    return myName;
  }
}
