// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hints.presentation;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Presentations one after another.
 */
public class SequencePresentation implements InlayPresentation {
  private final List<InlayPresentation> myPresentations;

  public SequencePresentation(@NotNull List<? extends InlayPresentation> presentations) {
    myPresentations = new ArrayList<>(presentations);
  }

  @Override
  public int getWidth() {
    int width = 0;
    for (InlayPresentation presentation : myPresentations) {
      width += presentation.getWidth();
    }
    return width;
  }

  @Override
  public int getHeight() {
    int height = 0;
    for (InlayPresentation presentation : myPresentations) {
      height = Math.max(height, presentation.getHeight());
    }
    return height;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (InlayPresentation presentation : myPresentations) {
      builder.append(presentation);
    }
    return builder.toString();
  }
}
