// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.paint;

public final class PaintUtil {
  public enum RoundingMode {
    FLOOR, CEIL, ROUND
  }

  private PaintUtil() {
  }
}
