// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * A color with a variant for dark themes; here the light variant is always the one in effect.
 */
public class JBColor extends Color {
  public static final JBColor red = new JBColor(Color.red, new Color(255, 80, 80));
  public static final JBColor RED = red;
  public static final JBColor black = new JBColor(Color.black, Color.white);
  public static final JBColor BLACK = black;
  public static final JBColor white = new JBColor(Color.white, Color.black);
  public static final JBColor WHITE = white;
  public static final JBColor gray = new JBColor(Color.gray, Color.gray);
  public static final JBColor GRAY = gray;
  public static final JBColor darkGray = new JBColor(Color.darkGray, Color.lightGray);
  public static final JBColor DARK_GRAY = darkGray;

  private final Color myDarkColor;

  public JBColor(int rgb, int darkRgb) {
    this(new Color(rgb), new Color(darkRgb));
  }

  public JBColor(@NotNull Color regular, @NotNull Color dark) {
    super(regular.getRGB(), regular.getAlpha() != 255);
    myDarkColor = dark;
  }

  @NotNull
  public static Color foreground() {
    // Always black; the IDE resolves the theme's label foreground.
    return black;
  }
}
