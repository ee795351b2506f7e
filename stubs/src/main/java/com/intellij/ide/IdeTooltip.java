// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class IdeTooltip {
  public IdeTooltip(@NotNull Component component, @NotNull Point point, @NotNull JComponent tipComponent) {
  }
}
