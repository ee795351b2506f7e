// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Shades of gray, named by their red/green/blue level.
 */
public final class Gray extends Color {
  public static final Gray _40 = new Gray(40);
  public static final Gray _50 = new Gray(50);
  public static final Gray _60 = new Gray(60);
  public static final Gray _70 = new Gray(70);
  public static final Gray _80 = new Gray(80);
  public static final Gray _90 = new Gray(90);
  public static final Gray _100 = new Gray(100);
  public static final Gray _168 = new Gray(168);
  public static final Gray _190 = new Gray(190);
  public static final Gray _200 = new Gray(200);
  public static final Gray _210 = new Gray(210);
  public static final Gray _220 = new Gray(220);
  public static final Gray _230 = new Gray(230);
  public static final Gray _240 = new Gray(240);
  public static final Gray _250 = new Gray(250);

  private Gray(int level) {
    super(level, level, level);
  }

  @NotNull
  public static Gray get(int level) {
    return new Gray(level);
  }
}
