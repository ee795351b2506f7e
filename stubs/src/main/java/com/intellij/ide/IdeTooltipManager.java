// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

/**
 * No tooltip window is shown.
 */
public class IdeTooltipManager {
  private static final IdeTooltipManager ourInstance = new IdeTooltipManager();

  @NotNull
  public static IdeTooltipManager getInstance() {
    return ourInstance;
  }

  public void show(@NotNull IdeTooltip tooltip, boolean now, boolean animationEnabled) {
  }
}
