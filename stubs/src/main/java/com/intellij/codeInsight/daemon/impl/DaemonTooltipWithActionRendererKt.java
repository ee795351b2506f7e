// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.actionSystem.CustomShortcutSet;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers of tooltips that offer an action.
 */
public final class DaemonTooltipWithActionRendererKt {
  private DaemonTooltipWithActionRendererKt() {
  }

  /**
   * The shortcuts that run the action of a tooltip; no keymap is loaded here, so there are none.
   */
  @NotNull
  public static CustomShortcutSet getRunActionCustomShortcutSet() {
    return new CustomShortcutSet();
  }
}
