// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a simple tree: a data value, a parent and children.
 */
public class TreeItem<Data> {
  private final Data myData;
  private TreeItem<Data> myParent;
  private final List<TreeItem<Data>> myChildren = new ArrayList<>();

  public TreeItem(Data data) {
    myData = data;
  }

  public Data getData() {
    return myData;
  }

  @Nullable
  public TreeItem<Data> getParent() {
    return myParent;
  }

  @NotNull
  public List<TreeItem<Data>> getChildren() {
    return myChildren;
  }

  public void addChild(@NotNull TreeItem<Data> child) {
    child.myParent = this;
    myChildren.add(child);
  }
}
