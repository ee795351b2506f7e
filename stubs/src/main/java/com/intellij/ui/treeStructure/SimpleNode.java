// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.treeStructure;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a simple tree: it knows its children and how it is presented.
 */
public abstract class SimpleNode extends NodeDescriptor<Object> {
  public static final SimpleNode[] NO_CHILDREN = new SimpleNode[0];

  private final PresentationData myPresentation = new PresentationData();

  protected SimpleNode() {
    super(null, null);
  }

  protected SimpleNode(@Nullable Project project, @Nullable NodeDescriptor parentDescriptor) {
    super(project, parentDescriptor);
  }

  protected SimpleNode(@Nullable SimpleNode parent) {
    super(parent == null ? null : parent.myProject, parent);
  }

  public abstract SimpleNode @NotNull [] getChildren();

  public String getName() {
    return getPresentation().getPresentableText();
  }

  @NotNull
  public final PresentationData getPresentation() {
    return myPresentation;
  }

  protected void update(@NotNull PresentationData presentation) {
  }

  /**
   * Always reports a change here; in the IDE, update returns true only when the presentation
   * actually changed.
   */
  @Override
  public boolean update() {
    myPresentation.clear();
    update(myPresentation);
    myName = getName();
    return true;
  }

  @Override
  public Object getElement() {
    return this;
  }

  public boolean isAlwaysLeaf() {
    return false;
  }

  public int getWeight() {
    return 10;
  }

  public Object @NotNull [] getEqualityObjects() {
    return new Object[]{getName()};
  }

  public void handleDoubleClickOrEnter(@NotNull SimpleTree tree, @NotNull InputEvent inputEvent) {
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null || o.getClass() != getClass()) return false;
    return Arrays.equals(getEqualityObjects(), ((SimpleNode)o).getEqualityObjects());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(getEqualityObjects());
  }
}
