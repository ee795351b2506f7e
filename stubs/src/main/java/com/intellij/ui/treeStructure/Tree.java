// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.treeStructure;

import com.intellij.util.ui.StatusText;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.jetbrains.annotations.NotNull;

public class Tree extends JTree {
  private final StatusText myEmptyText = new StatusText();

  public Tree() {
    this(new DefaultTreeModel(new DefaultMutableTreeNode()));
  }

  public Tree(TreeModel treeModel) {
    super(treeModel);
  }

  @NotNull
  public StatusText getEmptyText() {
    return myEmptyText;
  }

  protected boolean shouldShowBusyIconIfNeeded() {
    return false;
  }
}
