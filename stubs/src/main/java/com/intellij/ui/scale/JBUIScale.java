// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.scale;

/**
 * Sizes for the screen; the scale here is 1, so sizes are used as given.
 */
public final class JBUIScale {
  private JBUIScale() {
  }

  /**
   * Returns i unchanged, unlike the platform, which multiplies it by the user's scale factor.
   */
  public static int scale(int i) {
    return i;
  }

  public static float scale(float f) {
    return f;
  }
}
