// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import java.awt.Dimension;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface ActionToolbar {
  @NotNull
  JComponent getComponent();

  void setMinimumButtonSize(@NotNull Dimension size);

  void setReservePlaceAutoPopupIcon(boolean reserve);
}
