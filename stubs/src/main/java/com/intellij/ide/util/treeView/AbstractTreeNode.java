// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a tree view, holding the value it shows.
 */
public abstract class AbstractTreeNode<T> {
  private final Project myProject;
  private final T myValue;

  protected AbstractTreeNode(Project project, @NotNull T value) {
    myProject = project;
    myValue = value;
  }

  public Project getProject() {
    return myProject;
  }

  @Nullable
  public T getValue() {
    return myValue;
  }
}
