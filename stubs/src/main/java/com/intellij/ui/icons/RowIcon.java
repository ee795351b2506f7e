// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * Icons painted side by side, left to right.
 */
public class RowIcon implements CompositeIcon {
  private final Icon[] myIcons;

  public RowIcon(int iconCount) {
    myIcons = new Icon[iconCount];
  }

  public RowIcon(Icon... icons) {
    myIcons = icons.clone();
  }

  public void setIcon(@Nullable Icon icon, int i) {
    myIcons[i] = icon;
  }

  @Nullable
  @Override
  public Icon getIcon(int i) {
    return myIcons[i];
  }

  @Override
  public int getIconCount() {
    return myIcons.length;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    int offset = x;
    for (Icon icon : myIcons) {
      if (icon != null) {
        icon.paintIcon(c, g, offset, y + (getIconHeight() - icon.getIconHeight()) / 2);
        offset += icon.getIconWidth();
      }
    }
  }

  @Override
  public int getIconWidth() {
    int width = 0;
    for (Icon icon : myIcons) {
      if (icon != null) width += icon.getIconWidth();
    }
    return width;
  }

  @Override
  public int getIconHeight() {
    int height = 0;
    for (Icon icon : myIcons) {
      if (icon != null) height = Math.max(height, icon.getIconHeight());
    }
    return height;
  }
}
