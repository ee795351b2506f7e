// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeHighlighting;

import org.jetbrains.annotations.NotNull;

/**
 * How strongly an inspection's problems are shown by default.
 */
public final class HighlightDisplayLevel {
  public static final HighlightDisplayLevel DO_NOT_SHOW = new HighlightDisplayLevel("DO_NOT_SHOW");
  public static final HighlightDisplayLevel ERROR = new HighlightDisplayLevel("ERROR");
  public static final HighlightDisplayLevel WARNING = new HighlightDisplayLevel("WARNING");
  public static final HighlightDisplayLevel WEAK_WARNING = new HighlightDisplayLevel("WEAK WARNING");

  private final String myName;

  private HighlightDisplayLevel(@NotNull String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
