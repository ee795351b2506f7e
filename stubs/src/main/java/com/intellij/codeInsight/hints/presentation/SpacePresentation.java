// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hints.presentation;

/**
 * Empty space of a given size.
 */
public class SpacePresentation implements InlayPresentation {
  private final int myWidth;
  private final int myHeight;

  public SpacePresentation(int width, int height) {
    myWidth = width;
    myHeight = height;
  }

  @Override
  public int getWidth() {
    return myWidth;
  }

  @Override
  public int getHeight() {
    return myHeight;
  }

  @Override
  public String toString() {
    return " ".repeat(Math.max(0, myWidth));
  }
}
