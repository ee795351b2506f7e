// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * A rectangle of one color, centered in an icon of the given size.
 */
public class ColorIcon implements Icon {
  private final int myWidth;
  private final int myHeight;
  private final int myColorSize;
  private final Color myColor;
  private final boolean myBorder;

  public ColorIcon(int size, int colorSize, @NotNull Color color, boolean border) {
    myWidth = size;
    myHeight = size;
    myColorSize = colorSize;
    myColor = color;
    myBorder = border;
  }

  public ColorIcon(int size, @NotNull Color color) {
    this(size, size, color, false);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // Sizes are raw pixels here; the IDE's version scales them for HiDPI.
    int offset = (myWidth - myColorSize) / 2;
    g.setColor(myColor);
    g.fillRect(x + offset, y + offset, myColorSize, myColorSize);
    if (myBorder) {
      g.setColor(Color.gray);
      g.drawRect(x + offset, y + offset, myColorSize - 1, myColorSize - 1);
    }
  }

  @Override
  public int getIconWidth() {
    return myWidth;
  }

  @Override
  public int getIconHeight() {
    return myHeight;
  }
}
