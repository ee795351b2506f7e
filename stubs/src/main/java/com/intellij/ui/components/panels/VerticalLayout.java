// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Lays components out from top to bottom with the given gap, each stretched to the container's width.
 */
public final class VerticalLayout implements LayoutManager2 {
  private final int myGap;

  public VerticalLayout(int gap) {
    myGap = gap;
  }

  /**
   * Constraints are ignored here, so components always stack from the top; the platform's layout
   * can also place them centered or at the bottom.
   */
  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return 0;
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return 0;
  }

  @Override
  public void invalidateLayout(Container target) {
  }

  @Override
  public Dimension preferredLayoutSize(Container container) {
    Insets insets = container.getInsets();
    int width = 0;
    int height = 0;
    int count = 0;
    for (Component component : container.getComponents()) {
      if (!component.isVisible()) continue;
      Dimension size = component.getPreferredSize();
      width = Math.max(width, size.width);
      height += size.height;
      count++;
    }
    if (count > 1) height += myGap * (count - 1);
    return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override
  public Dimension minimumLayoutSize(Container container) {
    return preferredLayoutSize(container);
  }

  @Override
  public void layoutContainer(Container container) {
    Insets insets = container.getInsets();
    int y = insets.top;
    int width = container.getWidth() - insets.left - insets.right;
    for (Component component : container.getComponents()) {
      if (!component.isVisible()) continue;
      int height = component.getPreferredSize().height;
      component.setBounds(insets.left, y, width, height);
      y += height + myGap;
    }
  }
}
