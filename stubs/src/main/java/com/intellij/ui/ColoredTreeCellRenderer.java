// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;

public abstract class ColoredTreeCellRenderer extends SimpleColoredComponent implements TreeCellRenderer {
  @Override
  public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
    clear();
    // Only the font is set here, while the host renderer also gives selected rows the tree's
    // selection colors.
    setFont(tree.getFont());
    customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
    return this;
  }

  public abstract void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
                                             boolean leaf, int row, boolean hasFocus);
}
