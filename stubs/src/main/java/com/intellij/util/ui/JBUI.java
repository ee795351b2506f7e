// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import com.intellij.ui.border.CustomLineBorder;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

/**
 * Sizes, insets and borders for the screen; the scale here is 1, so values are used as given.
 */
public final class JBUI {
  private JBUI() {
  }

  public static int scale(int i) {
    return i;
  }

  @NotNull
  public static <T extends Icon> T scale(@NotNull T icon) {
    return icon;
  }

  @NotNull
  public static Dimension size(int width, int height) {
    return new Dimension(width, height);
  }

  @NotNull
  public static JBInsets insets(int top, int left, int bottom, int right) {
    return new JBInsets(top, left, bottom, right);
  }

  @NotNull
  public static JBInsets insets(int all) {
    return insets(all, all, all, all);
  }

  @NotNull
  public static JBInsets insetsLeft(int left) {
    return insets(0, left, 0, 0);
  }

  @NotNull
  public static JBInsets insetsRight(int right) {
    return insets(0, 0, 0, right);
  }

  @NotNull
  public static JBInsets emptyInsets() {
    return insets(0);
  }

  public static final class Borders {
    private Borders() {
    }

    @NotNull
    public static Border empty(int top, int left, int bottom, int right) {
      return new EmptyBorder(top, left, bottom, right);
    }

    @NotNull
    public static Border empty(int topAndBottom, int leftAndRight) {
      return empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
    }

    @NotNull
    public static Border empty(int offsets) {
      return empty(offsets, offsets, offsets, offsets);
    }

    @NotNull
    public static Border empty() {
      return empty(0);
    }

    @NotNull
    public static Border emptyLeft(int offset) {
      return empty(0, offset, 0, 0);
    }

    @NotNull
    public static Border emptyRight(int offset) {
      return empty(0, 0, 0, offset);
    }

    @NotNull
    public static Border customLine(@NotNull Color color, int top, int left, int bottom, int right) {
      return new CustomLineBorder(color, top, left, bottom, right);
    }

    @NotNull
    public static Border customLine(@NotNull Color color) {
      return customLine(color, 1, 1, 1, 1);
    }
  }

  public static final class CurrentTheme {
    private CurrentTheme() {
    }

    public static final class Link {
      private static final Color LINK_COLOR = new Color(0x2470b3);

      private Link() {
      }

      @NotNull
      public static Color linkColor() {
        // This is one fixed color whatever the look, whereas the IDE takes the link color from the
        // current theme.
        return LINK_COLOR;
      }
    }
  }
}
