// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.treeStructure;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CachingSimpleNode extends SimpleNode {
  private SimpleNode[] myChildren;

  protected CachingSimpleNode(@Nullable Project project, @Nullable NodeDescriptor parentDescriptor) {
    super(project, parentDescriptor);
  }

  protected CachingSimpleNode(@Nullable SimpleNode parent) {
    super(parent);
  }

  @Override
  public final SimpleNode @NotNull [] getChildren() {
    // Built on first call; unlike the IDE's cleanUpCache, nothing here clears the cache.
    if (myChildren == null) {
      myChildren = buildChildren();
    }
    return myChildren;
  }

  protected abstract SimpleNode[] buildChildren();
}
