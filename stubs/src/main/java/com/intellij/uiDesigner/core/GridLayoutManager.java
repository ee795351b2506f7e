// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * A grid of rows and columns; each component is placed by its GridConstraints. The cells are laid out
 * with a GridBagLayout.
 */
public final class GridLayoutManager implements LayoutManager2 {
  private final GridBagLayout myDelegate = new GridBagLayout();
  private final int myRowCount;
  private final int myColumnCount;
  private final Insets myMargin;
  private final int myHGap;
  private int myVGap;

  public GridLayoutManager(int rowCount, int columnCount) {
    this(rowCount, columnCount, new Insets(0, 0, 0, 0), -1, -1, false, false);
  }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
    this(rowCount, columnCount, margin, hGap, vGap, false, false);
  }

  /**
   * Both same-size flags are ignored here; in the IDE they make all columns, or all rows, the same
   * size.
   */
  public GridLayoutManager(int rowCount,
                           int columnCount,
                           Insets margin,
                           int hGap,
                           int vGap,
                           boolean sameSizeHorizontally,
                           boolean sameSizeVertically) {
    myRowCount = rowCount;
    myColumnCount = columnCount;
    myMargin = margin;
    myHGap = hGap < 0 ? 10 : hGap;
    myVGap = vGap < 0 ? 5 : vGap;
  }

  /**
   * Stored as given, unlike the constructor, which turns a negative gap into 5; the IDE keeps -1
   * and reads it as the default at layout.
   */
  public void setVGap(int vGap) {
    myVGap = vGap;
  }

  public int getRowCount() {
    return myRowCount;
  }

  public int getColumnCount() {
    return myColumnCount;
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    if (!(constraints instanceof GridConstraints)) {
      throw new IllegalArgumentException("constraints: " + constraints);
    }
    myDelegate.addLayoutComponent(comp, toGridBag((GridConstraints)constraints));
  }

  private GridBagConstraints toGridBag(GridConstraints c) {
    GridBagConstraints result = new GridBagConstraints();
    result.gridx = c.getColumn();
    result.gridy = c.getRow();
    result.gridwidth = c.getColSpan();
    result.gridheight = c.getRowSpan();
    // Only WANT_GROW has an effect here, as weight 1; the other size-policy bits and the
    // constraints' minimum, preferred and maximum sizes are ignored, whereas the IDE's layout
    // applies them.
    result.weightx = (c.getHSizePolicy() & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
    result.weighty = (c.getVSizePolicy() & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
    switch (c.getFill()) {
      case GridConstraints.FILL_HORIZONTAL:
        result.fill = GridBagConstraints.HORIZONTAL;
        break;
      case GridConstraints.FILL_VERTICAL:
        result.fill = GridBagConstraints.VERTICAL;
        break;
      case GridConstraints.FILL_BOTH:
        result.fill = GridBagConstraints.BOTH;
        break;
      default:
        result.fill = GridBagConstraints.NONE;
    }
    result.anchor = toGridBagAnchor(c.getAnchor());
    result.insets = new Insets(c.getRow() == 0 ? myMargin.top : myVGap,
                               c.getColumn() == 0 ? myMargin.left : myHGap,
                               c.getRow() + c.getRowSpan() >= myRowCount ? myMargin.bottom : 0,
                               c.getColumn() + c.getColSpan() >= myColumnCount ? myMargin.right : 0);
    return result;
  }

  private static int toGridBagAnchor(int anchor) {
    boolean north = (anchor & GridConstraints.ANCHOR_NORTH) != 0;
    boolean south = (anchor & GridConstraints.ANCHOR_SOUTH) != 0;
    boolean east = (anchor & GridConstraints.ANCHOR_EAST) != 0;
    boolean west = (anchor & GridConstraints.ANCHOR_WEST) != 0;
    if (north) return west ? GridBagConstraints.NORTHWEST : east ? GridBagConstraints.NORTHEAST : GridBagConstraints.NORTH;
    if (south) return west ? GridBagConstraints.SOUTHWEST : east ? GridBagConstraints.SOUTHEAST : GridBagConstraints.SOUTH;
    if (west) return GridBagConstraints.WEST;
    if (east) return GridBagConstraints.EAST;
    return GridBagConstraints.CENTER;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
    myDelegate.removeLayoutComponent(comp);
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return myDelegate.preferredLayoutSize(parent);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return myDelegate.minimumLayoutSize(parent);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return myDelegate.maximumLayoutSize(target);
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return myDelegate.getLayoutAlignmentX(target);
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return myDelegate.getLayoutAlignmentY(target);
  }

  @Override
  public void invalidateLayout(Container target) {
    myDelegate.invalidateLayout(target);
  }

  @Override
  public void layoutContainer(Container parent) {
    myDelegate.layoutContainer(parent);
  }
}
