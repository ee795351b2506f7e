// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public enum LineSeparator {
  LF("\n"),
  CRLF("\r\n"),
  CR("\r");

  private final String mySeparatorString;

  LineSeparator(@NotNull String separatorString) {
    mySeparatorString = separatorString;
  }

  @NotNull
  public String getSeparatorString() {
    return mySeparatorString;
  }
}
