package com.intellij.lang.javascript.buildTools.base;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A setting that keeps the tasks of a build file from being listed: its name, its value and what is wrong with it.
 */
public class JsbtInvalidSetting {
  @NotNull private final String myName;
  /**
   * May be null, so a setting without any value can still be reported.
   */
  @Nullable private final String myValue;
  @NotNull private final String myErrorMessage;

  public JsbtInvalidSetting(@NotNull String name, @Nullable String value, @NotNull String errorMessage) {
    myName = name;
    myValue = value;
    myErrorMessage = errorMessage;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getValue() {
    return myValue;
  }

  @NotNull
  public String getErrorMessage() {
    return myErrorMessage;
  }
}
