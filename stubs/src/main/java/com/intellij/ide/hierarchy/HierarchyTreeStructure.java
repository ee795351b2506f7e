// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class HierarchyTreeStructure {
  protected final Project myProject;
  protected HierarchyNodeDescriptor myBaseDescriptor;
  private HierarchyNodeDescriptor myRoot;

  protected HierarchyTreeStructure(@NotNull Project project, HierarchyNodeDescriptor baseDescriptor) {
    myProject = project;
    myBaseDescriptor = baseDescriptor;
    myRoot = baseDescriptor;
  }

  protected final void setBaseElement(@NotNull HierarchyNodeDescriptor baseElement) {
    myBaseDescriptor = baseElement;
    myRoot = baseElement;
    while (myRoot.getParentDescriptor() != null) {
      myRoot = (HierarchyNodeDescriptor)myRoot.getParentDescriptor();
    }
  }

  @NotNull
  public final Object getRootElement() {
    return myRoot;
  }

  @NotNull
  public final Object[] getChildElements(@NotNull Object element) {
    // An element that is not a HierarchyNodeDescriptor throws ClassCastException in this stub,
    // unlike the IDE, which gives it no children.
    HierarchyNodeDescriptor descriptor = (HierarchyNodeDescriptor)element;
    Object[] cachedChildren = descriptor.getCachedChildren();
    if (cachedChildren == null) {
      cachedChildren = buildChildren(descriptor);
      descriptor.setCachedChildren(cachedChildren);
    }
    return cachedChildren;
  }

  @NotNull
  protected abstract Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor);
}
