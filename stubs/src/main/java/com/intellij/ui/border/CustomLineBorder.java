// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

import org.jetbrains.annotations.Nullable;

/**
 * Lines of the given thickness on each side.
 */
public class CustomLineBorder implements Border {
  private final Color myColor;
  private final Insets myInsets;

  public CustomLineBorder(@Nullable Color color, int top, int left, int bottom, int right) {
    myColor = color;
    myInsets = new Insets(top, left, bottom, right);
  }

  public CustomLineBorder(@Nullable Color color, Insets insets) {
    this(color, insets.top, insets.left, insets.bottom, insets.right);
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
    g.setColor(myColor != null ? myColor : c.getForeground());
    g.fillRect(x, y, w, myInsets.top);
    g.fillRect(x, y, myInsets.left, h);
    g.fillRect(x, y + h - myInsets.bottom, w, myInsets.bottom);
    g.fillRect(x + w - myInsets.right, y, myInsets.right, h);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return (Insets)myInsets.clone();
  }

  @Override
  public boolean isBorderOpaque() {
    return true;
  }
}
