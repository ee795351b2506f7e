// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTreeStructure {
  @NotNull
  public abstract Object getRootElement();

  public abstract Object @NotNull [] getChildElements(@NotNull Object element);

  @Nullable
  public abstract Object getParentElement(@NotNull Object element);

  @NotNull
  public abstract NodeDescriptor createDescriptor(@NotNull Object element, @Nullable NodeDescriptor parentDescriptor);

  /**
   * Empty in this stub, unlike IntelliJ, where commit is abstract.
   */
  public void commit() {
  }
}
