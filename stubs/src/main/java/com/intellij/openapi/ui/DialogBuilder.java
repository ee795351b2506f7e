// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a dialog that is never shown: showAndGet() answers false, as if cancelled.
 */
public class DialogBuilder {
  private String myTitle;
  private JComponent myCenterPanel;

  public void setTitle(@NotNull String title) {
    myTitle = title;
  }

  public void centerPanel(@NotNull JComponent centerPanel) {
    myCenterPanel = centerPanel;
  }

  public void addOkAction() {
  }

  public void addCancelAction() {
  }

  public void setPreferredFocusComponent(@Nullable JComponent component) {
  }

  public void setDimensionServiceKey(@Nullable String dimensionServiceKey) {
  }

  public boolean showAndGet() {
    return false;
  }
}
