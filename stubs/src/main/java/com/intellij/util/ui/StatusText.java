// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

/**
 * The text a component shows while it is empty.
 */
public class StatusText {
  public static final String DEFAULT_EMPTY_TEXT = "Nothing to show";

  private String myText = DEFAULT_EMPTY_TEXT;

  @NotNull
  public String getText() {
    return myText;
  }

  @NotNull
  public StatusText setText(String text) {
    myText = text == null ? "" : text;
    return this;
  }

  @NotNull
  public StatusText appendText(@NotNull String text) {
    myText = myText + text;
    return this;
  }

  @NotNull
  public StatusText clear() {
    myText = "";
    return this;
  }
}
