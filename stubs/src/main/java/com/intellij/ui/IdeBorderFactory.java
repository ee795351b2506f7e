// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IdeBorderFactory {
  private IdeBorderFactory() {
  }

  @NotNull
  public static Border createBorder(int borders) {
    return new SideBorder(Color.gray, borders);
  }

  @NotNull
  public static Border createEmptyBorder(@NotNull Insets insets) {
    return BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
  }

  @NotNull
  public static TitledBorder createTitledBorder(@NotNull String title) {
    // No line or insets, unlike the IDE's titled border with its separator.
    return BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), title);
  }

  public static final class PlainSmallWithIndent {
    private PlainSmallWithIndent() {
    }

    @NotNull
    public static TitledBorder createTitledBorder(@Nullable Border border,
                                                  @Nullable String title,
                                                  int titleJustification,
                                                  int titlePosition,
                                                  @Nullable Font titleFont,
                                                  @Nullable Color titleColor) {
      return BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), title, titleJustification, titlePosition,
                                              titleFont, titleColor);
    }
  }
}
