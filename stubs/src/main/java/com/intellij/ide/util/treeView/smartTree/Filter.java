// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView.smartTree;

public interface Filter extends TreeAction {
  Filter[] EMPTY_ARRAY = new Filter[0];

  boolean isVisible(TreeElement treeNode);

  boolean isReverted();
}
