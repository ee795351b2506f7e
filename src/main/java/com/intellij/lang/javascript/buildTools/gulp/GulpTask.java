/*
 * Holds one named Gulp task of a parsed gulpfile structure together with the names of the tasks it
 * depends on. Identity is the gulpfile plus the task name, so tasks from two structure instances
 * of the same file compare equal whatever their dependencies. Tree views store tasks as node user
 * objects, and getUserObject reads them back.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.google.common.collect.ImmutableList;
import com.intellij.util.ObjectUtils;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpTask {
  private final GulpfileStructure myStructure;
  private final String myName;
  private final List<String> myDependencies;

  public GulpTask(@NotNull final GulpfileStructure structure, @NotNull final String name, @NotNull final List<String> dependencies) {
    myStructure = structure;
    myName = name;
    // Takes an immutable copy, so later changes to the caller's list are not seen. A null element
    // makes copyOf throw NullPointerException.
    myDependencies = ImmutableList.copyOf(dependencies);
  }

  @NotNull
  public GulpfileStructure getStructure() {
    return myStructure;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public List<String> getDependencies() {
    return myDependencies;
  }

  @Override
  public int hashCode() {
    // The hash uses the same two fields as equals, keeping the two consistent.
    int result = myStructure.getGulpfile().hashCode();
    result = 31 * result + myName.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GulpTask task = (GulpTask)o;

    return myStructure.getGulpfile().equals(task.myStructure.getGulpfile()) && myName.equals(task.myName);

  }

  @Override
  public String toString() {
    return getName();
  }

  @Nullable
  public static GulpTask getUserObject(@Nullable DefaultMutableTreeNode node) {
    if (node == null) return null;
    // Returns null when the node holds something other than a GulpTask.
    return ObjectUtils.tryCast(node.getUserObject(), GulpTask.class);
  }
}
