// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;

import java.awt.Color;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public abstract class NodeDescriptor<E> {
  protected final Project myProject;
  private final NodeDescriptor myParentDescriptor;
  protected String myName;
  protected Color myColor;
  private Icon myIcon;

  public NodeDescriptor(@Nullable Project project, @Nullable NodeDescriptor parentDescriptor) {
    myProject = project;
    myParentDescriptor = parentDescriptor;
  }

  @Nullable
  public NodeDescriptor getParentDescriptor() {
    return myParentDescriptor;
  }

  public abstract boolean update();

  public abstract E getElement();

  @Nullable
  public final Icon getIcon() {
    return myIcon;
  }

  public final void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  @Override
  public String toString() {
    return myName;
  }
}
