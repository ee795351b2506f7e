// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

/**
 * Type-to-find in a tree.
 */
public class TreeSpeedSearch {
  private final JTree myTree;

  public TreeSpeedSearch(@NotNull JTree tree) {
    myTree = tree;
  }
}
