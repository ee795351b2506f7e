// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.ui;

import org.jetbrains.annotations.NotNull;

/**
 * Appearance settings, kept in memory.
 */
public class UISettings {
  private static final UISettings ourInstance = new UISettings();

  private boolean myWideScreenSupport;

  @NotNull
  public static UISettings getInstance() {
    return ourInstance;
  }

  public boolean getWideScreenSupport() {
    return myWideScreenSupport;
  }

  public void setWideScreenSupport(boolean wideScreenSupport) {
    myWideScreenSupport = wideScreenSupport;
  }

  /**
   * Does nothing here, unlike the IDE, which notifies its settings listeners.
   */
  public void fireUISettingsChanged() {
  }
}
