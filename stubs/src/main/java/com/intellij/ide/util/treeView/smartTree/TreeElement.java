// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

import org.jetbrains.annotations.NotNull;

public interface TreeElement {
  @NotNull
  ItemPresentation getPresentation();

  @NotNull
  TreeElement[] getChildren();
}
