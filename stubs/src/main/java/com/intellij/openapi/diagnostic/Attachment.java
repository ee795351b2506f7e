// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;

/**
 * A named piece of text added to an error report.
 */
public class Attachment {
  private final String myPath;
  private final String myDisplayText;

  public Attachment(@NotNull String path, @NotNull String content) {
    myPath = path;
    myDisplayText = content;
  }

  @NotNull
  public String getPath() {
    return myPath;
  }

  @NotNull
  public String getDisplayText() {
    return myDisplayText;
  }
}
