// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hints.presentation;

/**
 * What an inlay hint shows; its size is counted in character cells.
 */
public interface InlayPresentation {
  int getWidth();

  int getHeight();
}
