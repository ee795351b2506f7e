/*
 * Holds a linter message as its only state, returned unchanged by both getDescription and
 * toString.
 */
package com.intellij.lang.javascript.linter;

import org.jetbrains.annotations.NotNull;

/**
 * A problem a linter reports.
 */
public class JSLinterErrorBase {
  @NotNull private final String myDescription;

  public JSLinterErrorBase(@NotNull String description) {
    myDescription = description;
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }

  @Override
  public String toString() {
    return myDescription;
  }
}
