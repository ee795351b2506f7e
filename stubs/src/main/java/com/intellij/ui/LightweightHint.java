// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A hint that is never shown on screen.
 */
public class LightweightHint {
  private final JComponent myComponent;
  /**
   * Never set to true here, unlike the IDE's hint, which can be shown.
   */
  private boolean myVisible;

  public LightweightHint(@NotNull JComponent component) {
    myComponent = component;
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }

  public boolean isVisible() {
    return myVisible;
  }

  public void hide() {
    myVisible = false;
  }
}
