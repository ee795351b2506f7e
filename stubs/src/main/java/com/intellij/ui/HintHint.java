// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Point;

import org.jetbrains.annotations.NotNull;

/**
 * How a hint is shown: where, and whether it takes focus or shows at once.
 */
public class HintHint {
  private final Component myOriginalComponent;
  private final Point myOriginalPoint;
  private boolean myContentActive = true;
  private boolean myAwtTooltip;
  private boolean myShowImmediately;

  public HintHint(@NotNull Component originalComponent, @NotNull Point originalPoint) {
    myOriginalComponent = originalComponent;
    myOriginalPoint = originalPoint;
  }

  @NotNull
  public HintHint setContentActive(boolean active) {
    myContentActive = active;
    return this;
  }

  @NotNull
  public HintHint setAwtTooltip(boolean awtTooltip) {
    myAwtTooltip = awtTooltip;
    return this;
  }

  @NotNull
  public HintHint setShowImmediately(boolean showImmediately) {
    myShowImmediately = showImmediately;
    return this;
  }
}
