// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * An icon of the given size that paints nothing.
 */
public final class EmptyIcon implements Icon {
  public static final Icon ICON_16 = new EmptyIcon(16, 16);

  private final int myWidth;
  private final int myHeight;

  private EmptyIcon(int width, int height) {
    myWidth = width;
    myHeight = height;
  }

  @NotNull
  public static EmptyIcon create(int size) {
    return new EmptyIcon(size, size);
  }

  @NotNull
  public static EmptyIcon create(int width, int height) {
    return new EmptyIcon(width, height);
  }

  @NotNull
  public static EmptyIcon create(@NotNull Icon base) {
    return new EmptyIcon(base.getIconWidth(), base.getIconHeight());
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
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
