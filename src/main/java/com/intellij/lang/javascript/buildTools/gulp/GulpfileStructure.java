/*
 * Holds the gulp tasks found for one gulpfile and hands them to tree views, which keep this object
 * as a node's user object. setTasks swaps in an immutable copy through a volatile field, so a
 * reader on another thread sees either the whole old list or the whole new one.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.google.common.collect.ImmutableList;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpfileStructure extends JsbtFileStructure {

  private final VirtualFile myGulpfile;
  /**
   * Starts empty, so getTasks and getTaskNames return an empty list until setTasks is called.
   */
  private volatile ImmutableList<GulpTask> myTasks = ImmutableList.of();

  public GulpfileStructure(@NotNull VirtualFile gulpfile) {
    super(gulpfile);
    myGulpfile = gulpfile;
  }

  public void setTasks(@NotNull List<GulpTask> tasks) {
    // Copying keeps later changes to the caller's list out of the stored tasks, and Guava's copyOf
    // throws on null elements.
    myTasks = ImmutableList.copyOf(tasks);
  }

  @NotNull
  public VirtualFile getGulpfile() {
    return myGulpfile;
  }

  @NotNull
  public List<GulpTask> getTasks() {
    return myTasks;
  }

  @Override
  @NotNull
  public List<String> getTaskNames() {
    // Builds a new list of names on each call, in the same order as the tasks.
    return ContainerUtil.map(myTasks, (it) -> it.getName());
  }

  @Nullable
  public static GulpfileStructure getUserObject(@Nullable DefaultMutableTreeNode node) {
    if (node == null) {
      return null;
    }

    return ObjectUtils.tryCast(node.getUserObject(), GulpfileStructure.class);
  }
}
