// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui.tree;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

public final class TreeUtil {
  private TreeUtil() {
  }

  public static void expandAll(@NotNull JTree tree) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
    }
  }

  /**
   * Collapses every node deeper than the given level below the root (0 keeps only the root's children visible).
   */
  public static void collapseAll(@NotNull JTree tree, int keepSelectionLevel) {
    int minDepth = tree.isRootVisible() ? 1 : 2;
    for (int row = tree.getRowCount() - 1; row >= 0; row--) {
      TreePath path = tree.getPathForRow(row);
      if (path != null && path.getPathCount() >= minDepth + keepSelectionLevel) {
        tree.collapseRow(row);
      }
    }
  }

  /**
   * Key bindings for moving around the tree; the tree's own bindings are kept here.
   */
  public static void installActions(@NotNull JTree tree) {
  }
}
