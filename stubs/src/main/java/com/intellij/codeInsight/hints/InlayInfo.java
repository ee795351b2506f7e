// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;

/**
 * A hint shown in the text at an offset (e.g. a parameter name before an argument).
 */
public final class InlayInfo {
  private final String myText;
  private final int myOffset;

  public InlayInfo(@NotNull String text, int offset) {
    myText = text;
    myOffset = offset;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  public int getOffset() {
    return myOffset;
  }

  @Override
  public String toString() {
    return myText + "@" + myOffset;
  }
}
