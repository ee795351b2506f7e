// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public class CheckboxTree extends CheckboxTreeBase {
  public CheckboxTree(@NotNull CheckboxTreeCellRenderer cellRenderer, CheckedTreeNode root, @NotNull CheckPolicy checkPolicy) {
    super(cellRenderer, root, checkPolicy);
  }

  public abstract static class CheckboxTreeCellRenderer extends CheckboxTreeCellRendererBase {
  }
}
