// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.project.Project;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No color picker is shown: no color is chosen.
 */
public final class ColorChooser {
  private ColorChooser() {
  }

  @Nullable
  public static Color chooseColor(@Nullable Project project,
                                  @NotNull Component parent,
                                  String caption,
                                  @Nullable Color preselectedColor,
                                  boolean enableOpacity,
                                  List<? extends ColorPickerListener> listeners,
                                  boolean opacityInPercent) {
    // Always null; the IDE opens a color picker.
    return null;
  }
}
