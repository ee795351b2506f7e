package com.intellij.javascript.nodejs.interpreter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the first component out at the left edge and the following ones right-justified after it.
 * When there is not enough room, the first component is the one that gets narrower.
 */
public class LeftRightJustifyingLayoutManager implements LayoutManager {

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return layoutSize(parent, false);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return layoutSize(parent, true);
  }

  /**
   * Hidden components take no room; widths add up, the height is the tallest one, and the insets
   * are added to both.
   */
  private static Dimension layoutSize(Container parent, boolean minimum) {
    int width = 0;
    int height = 0;
    for (Component component : parent.getComponents()) {
      if (component.isVisible()) {
        Dimension size = minimum ? component.getMinimumSize() : component.getPreferredSize();
        width += size.width;
        height = Math.max(height, size.height);
      }
    }
    Insets insets = parent.getInsets();
    return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int left = insets.left;
    int right = parent.getWidth() - insets.right;
    int top = insets.top;
    // Every component gets the full inner height, whatever its preferred height.
    int height = parent.getHeight() - insets.top - insets.bottom;
    Component[] components = parent.getComponents();
    // the right-hand components, from the last one backwards, keep their preferred widths
    for (int i = components.length - 1; i >= 1; i--) {
      Component component = components[i];
      if (component.isVisible()) {
        // Clamped to the room left, never below zero: with 100 px free and preferred widths 60 and
        // 60, the last gets 60 and the one before it 40.
        int width = Math.min(component.getPreferredSize().width, Math.max(0, right - left));
        right -= width;
        component.setBounds(right, top, width, height);
      }
    }
    if (components.length > 0 && components[0].isVisible()) {
      // The first component gets only what the others left, at most its preferred width, so it is
      // the one that shrinks.
      int width = Math.min(components[0].getPreferredSize().width, Math.max(0, right - left));
      components[0].setBounds(left, top, width, height);
    }
  }
}
