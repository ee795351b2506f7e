// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView.smartTree;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface TreeAction {
  @NotNull
  ActionPresentation getPresentation();

  @NonNls
  @NotNull
  String getName();
}
