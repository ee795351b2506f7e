// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView.smartTree;

public interface Grouper extends TreeAction {
  Grouper[] EMPTY_ARRAY = new Grouper[0];
}
