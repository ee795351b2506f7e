// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

/**
 * Where a component sits in a grid layout: its cell, span, anchor, fill and how it may be resized.
 */
public final class GridConstraints implements Cloneable {
  public static final int FILL_NONE = 0;
  public static final int FILL_HORIZONTAL = 1;
  public static final int FILL_VERTICAL = 2;
  public static final int FILL_BOTH = 3;

  public static final int ANCHOR_CENTER = 0;
  public static final int ANCHOR_NORTH = 1;
  public static final int ANCHOR_SOUTH = 2;
  public static final int ANCHOR_EAST = 4;
  public static final int ANCHOR_WEST = 8;
  public static final int ANCHOR_NORTHEAST = ANCHOR_NORTH | ANCHOR_EAST;
  public static final int ANCHOR_SOUTHEAST = ANCHOR_SOUTH | ANCHOR_EAST;
  public static final int ANCHOR_SOUTHWEST = ANCHOR_SOUTH | ANCHOR_WEST;
  public static final int ANCHOR_NORTHWEST = ANCHOR_NORTH | ANCHOR_WEST;

  public static final int SIZEPOLICY_FIXED = 0;
  public static final int SIZEPOLICY_CAN_SHRINK = 1;
  public static final int SIZEPOLICY_CAN_GROW = 2;
  public static final int SIZEPOLICY_WANT_GROW = 4;

  private int myRow;
  private int myColumn;
  private int myRowSpan = 1;
  private int myColSpan = 1;
  private int myAnchor = ANCHOR_CENTER;
  private int myFill = FILL_NONE;
  private int myHSizePolicy = SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK;
  private int myVSizePolicy = SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK;
  public final Dimension myMinimumSize;
  public final Dimension myPreferredSize;
  public final Dimension myMaximumSize;

  public GridConstraints() {
    myMinimumSize = new Dimension(-1, -1);
    myPreferredSize = new Dimension(-1, -1);
    myMaximumSize = new Dimension(-1, -1);
  }

  public GridConstraints(int row,
                         int column,
                         int rowSpan,
                         int colSpan,
                         int anchor,
                         int fill,
                         int hSizePolicy,
                         int vSizePolicy,
                         Dimension minimumSize,
                         Dimension preferredSize,
                         Dimension maximumSize) {
    myRow = row;
    myColumn = column;
    myRowSpan = rowSpan;
    myColSpan = colSpan;
    myAnchor = anchor;
    myFill = fill;
    myHSizePolicy = hSizePolicy;
    myVSizePolicy = vSizePolicy;
    myMinimumSize = minimumSize != null ? new Dimension(minimumSize) : new Dimension(-1, -1);
    myPreferredSize = preferredSize != null ? new Dimension(preferredSize) : new Dimension(-1, -1);
    myMaximumSize = maximumSize != null ? new Dimension(maximumSize) : new Dimension(-1, -1);
  }

  public int getRow() {
    return myRow;
  }

  /**
   * Accepts any value here, negatives included; the IDE's setRow throws IllegalArgumentException
   * for a row below zero.
   */
  public void setRow(int row) {
    myRow = row;
  }

  public int getColumn() {
    return myColumn;
  }

  public int getRowSpan() {
    return myRowSpan;
  }

  public int getColSpan() {
    return myColSpan;
  }

  public int getAnchor() {
    return myAnchor;
  }

  /**
   * No range check here; the IDE's setAnchor rejects values outside 0 to 15.
   */
  public void setAnchor(int anchor) {
    myAnchor = anchor;
  }

  public int getFill() {
    return myFill;
  }

  public int getHSizePolicy() {
    return myHSizePolicy;
  }

  public int getVSizePolicy() {
    return myVSizePolicy;
  }
}
