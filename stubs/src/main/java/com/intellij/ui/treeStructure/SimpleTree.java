// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.treeStructure;

import javax.swing.tree.TreeModel;

public class SimpleTree extends Tree {
  public SimpleTree() {
  }

  public SimpleTree(TreeModel model) {
    super(model);
  }
}
