// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.treeStructure;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleTreeStructure extends AbstractTreeStructure {
  @Override
  public Object @NotNull [] getChildElements(@NotNull Object element) {
    return ((SimpleNode)element).getChildren();
  }

  @Nullable
  @Override
  public Object getParentElement(@NotNull Object element) {
    return ((SimpleNode)element).getParentDescriptor();
  }

  @NotNull
  @Override
  public NodeDescriptor createDescriptor(@NotNull Object element, @Nullable NodeDescriptor parentDescriptor) {
    return (NodeDescriptor)element;
  }
}
