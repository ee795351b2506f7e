// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView.smartTree;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ActionPresentation {
  @NotNull
  String getText();

  @Nullable
  String getDescription();

  @Nullable
  Icon getIcon();
}
