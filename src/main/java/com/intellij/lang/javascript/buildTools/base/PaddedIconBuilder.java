/*
 * Builds an icon that draws a base icon inside transparent padding. Paddings default to 0, and
 * each setter returns the builder for chaining.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.ui.LayeredIcon;
import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PaddedIconBuilder {
  private final Icon myIcon;
  private int myTop;
  private int myBottom;
  private int myLeft;
  private int myRight;

  public PaddedIconBuilder(@NotNull Icon icon) {
    myIcon = icon;
  }

  @NotNull
  public PaddedIconBuilder setTopBottomPaddings(int top, int bottom) {
    myTop = top;
    myBottom = bottom;
    return this;
  }

  @NotNull
  public PaddedIconBuilder setLeftRightPaddings(int left, int right) {
    myLeft = left;
    myRight = right;
    return this;
  }

  @NotNull
  public Icon build() {
    // For example, a 16x16 icon with left 2, right 2, top 1 and bottom 3 gives a 20x20 result.
    final int width = myLeft + myIcon.getIconWidth() + myRight;
    final int height = myTop + myIcon.getIconHeight() + myBottom;
    // The empty bottom layer fixes the overall size, and the base icon is drawn above it offset by
    // the left and top paddings, so in the example it sits at (2, 1).
    final LayeredIcon result = new LayeredIcon(2);
    result.setIcon(EmptyIcon.create(width, height), 0);
    result.setIcon(myIcon, 1, myLeft, myTop);
    return result;
  }
}
