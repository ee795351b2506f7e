// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Lays the visible components out from top to bottom, each at its preferred height.
 */
public class VerticalFlowLayout extends FlowLayout {
  /**
   * Sizes the container to the widest child plus insets and gaps, and stretches children across
   * when fill is set.
   */
  public static final int TOP = 0;

  private final boolean myFill;

  public VerticalFlowLayout() {
    this(TOP, 5, 5, true, false);
  }

  /**
   * Alignment and fillVertically are ignored here, while the IDE's layout honors both.
   */
  public VerticalFlowLayout(int alignment, int hGap, int vGap, boolean fill, boolean fillVertically) {
    super(alignment, hGap, vGap);
    myFill = fill;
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
    if (count > 1) height += getVgap() * (count - 1);
    return new Dimension(width + insets.left + insets.right + 2 * getHgap(),
                         height + insets.top + insets.bottom + 2 * getVgap());
  }

  @Override
  public Dimension minimumLayoutSize(Container container) {
    return preferredLayoutSize(container);
  }

  @Override
  public void layoutContainer(Container container) {
    Insets insets = container.getInsets();
    int x = insets.left + getHgap();
    int y = insets.top + getVgap();
    int width = container.getWidth() - insets.left - insets.right - 2 * getHgap();
    for (Component component : container.getComponents()) {
      if (!component.isVisible()) continue;
      Dimension size = component.getPreferredSize();
      component.setBounds(x, y, myFill ? width : Math.min(size.width, width), size.height);
      y += size.height + getVgap();
    }
  }
}
