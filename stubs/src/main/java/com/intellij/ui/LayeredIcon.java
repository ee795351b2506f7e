// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * Icons painted one over another, each at its own offset.
 */
public class LayeredIcon implements Icon {
  private final Icon[] myIcons;
  private final int[] myXShift;
  private final int[] myYShift;

  public LayeredIcon(int layerCount) {
    myIcons = new Icon[layerCount];
    myXShift = new int[layerCount];
    myYShift = new int[layerCount];
  }

  public void setIcon(@Nullable Icon icon, int layer) {
    setIcon(icon, layer, 0, 0);
  }

  public void setIcon(@Nullable Icon icon, int layer, int hShift, int vShift) {
    myIcons[layer] = icon;
    myXShift[layer] = hShift;
    myYShift[layer] = vShift;
  }

  public void setIcon(@Nullable Icon icon, int layer, int constraint) {
    // The constraint is ignored and the layer gets no offset, whereas the IDE's LayeredIcon places
    // the layer by that SwingConstants position.
    setIcon(icon, layer, 0, 0);
  }

  @Nullable
  public Icon getIcon(int layer) {
    return myIcons[layer];
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    for (int i = 0; i < myIcons.length; i++) {
      if (myIcons[i] != null) {
        myIcons[i].paintIcon(c, g, x + myXShift[i], y + myYShift[i]);
      }
    }
  }

  @Override
  public int getIconWidth() {
    int width = 0;
    for (int i = 0; i < myIcons.length; i++) {
      if (myIcons[i] != null) width = Math.max(width, myIcons[i].getIconWidth() + myXShift[i]);
    }
    return width;
  }

  @Override
  public int getIconHeight() {
    int height = 0;
    for (int i = 0; i < myIcons.length; i++) {
      if (myIcons[i] != null) height = Math.max(height, myIcons[i].getIconHeight() + myYShift[i]);
    }
    return height;
  }
}
