// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.scale;

import org.jetbrains.annotations.NotNull;

/**
 * The scale of a graphics device; here it is always 1.
 */
public final class ScaleContext {
  private ScaleContext() {
  }

  @NotNull
  public static ScaleContext create() {
    return new ScaleContext();
  }
}
