// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.ui.treeStructure.Tree;

import javax.swing.tree.TreeModel;

import org.jetbrains.annotations.NotNull;

public class TreeTableTree extends Tree {
  private final TreeTable myTreeTable;

  public TreeTableTree(@NotNull TreeModel model, @NotNull TreeTable treeTable) {
    super(model);
    myTreeTable = treeTable;
  }
}
