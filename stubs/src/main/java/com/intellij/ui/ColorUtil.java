// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public final class ColorUtil {
  private ColorUtil() {
  }

  @NotNull
  public static String toHex(@NotNull Color c) {
    return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
  }

  @NotNull
  public static Color toAlpha(@NotNull Color color, int a) {
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, a)));
  }

  public static double getLuminance(@NotNull Color color) {
    return (0.2126 * channel(color.getRed()) + 0.7152 * channel(color.getGreen()) + 0.0722 * channel(color.getBlue()));
  }

  private static double channel(int value) {
    double v = value / 255.0;
    return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
  }

  public static double getContrast(@NotNull Color c1, @NotNull Color c2) {
    double l1 = getLuminance(c1);
    double l2 = getLuminance(c2);
    return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
  }

  public static boolean areContrasting(@NotNull Color c1, @NotNull Color c2) {
    return getContrast(c1, c2) >= 3;
  }

  public static boolean isDark(@NotNull Color c) {
    return (1 - (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255) >= 0.5;
  }
}
