/*
 * Holds the common data of a task read from a Gruntfile structure, with equality and hashing by
 * name alone, so tasks can be deduplicated in sets. A static helper follows alias tasks'
 * dependency names through the structure to collect every task reachable from a start task, and
 * another pulls a task out of a tree node.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.lang.javascript.buildTools.base.JsbtTree;
import com.intellij.openapi.util.io.FileUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GruntTask {

  private final GruntfileStructure myStructure;
  /**
   * User-visible name
   */
  private final String myName;
  private final String myInfo;
  private final String myFilePath;
  private final boolean myMulti;

  protected GruntTask(@NotNull GruntfileStructure structure,
                      @NotNull String name,
                      @Nullable String info,
                      @Nullable String filePath,
                      boolean multi) {
    myStructure = structure;
    myName = name;
    myInfo = info;
    // The path is stored with forward slashes, e.g. C:\a\Gruntfile.js becomes C:/a/Gruntfile.js,
    // so stored paths don't depend on the separator.
    myFilePath = filePath != null ? FileUtil.toSystemIndependentName(filePath) : null;
    myMulti = multi;
  }

  @NotNull
  public GruntfileStructure getStructure() {
    return myStructure;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getInfo() {
    return myInfo;
  }

  @Nullable
  public String getFilePath() {
    return myFilePath;
  }

  public boolean isMulti() {
    return myMulti;
  }

  @Override
  public String toString() {
    return myName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Only instances of the same concrete class can match, so tasks of different subclasses are
    // never equal even with the same name.
    if (o == null || getClass() != o.getClass()) return false;

    GruntTask gruntTask = (GruntTask)o;

    if (!myName.equals(gruntTask.myName)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return myName.hashCode();
  }

  @Nullable
  public static GruntTask getUserObject(@Nullable DefaultMutableTreeNode node) {
    return JsbtTree.getUserObject(node, GruntTask.class);
  }


  @NotNull
  public static Collection<GruntTask> listAllDependentTasksFor(@NotNull GruntTask task) {
    Set<GruntTask> visitedTasks = new HashSet<GruntTask>();
    listAllDependentTasksFor(task, visitedTasks);
    return visitedTasks;
  }

  private static void listAllDependentTasksFor(@NotNull GruntTask task, @NotNull Set<GruntTask> visitedTasks) {
    // Adding the task before recursing stops cycles: if alias a depends on b and b on a, the
    // second visit of a returns at once.
    if (!visitedTasks.contains(task)) {
      visitedTasks.add(task);
      if (task instanceof GruntAliasTask) {
        List<String> deps = ((GruntAliasTask)task).getDependencies();
        for (String dep : deps) {
          // Names the structure can't resolve are skipped, so the result holds only found tasks
          // plus the start task itself.
          GruntTask depTask = task.getStructure().findTaskByName(dep);
          if (depTask != null) {
            listAllDependentTasksFor(depTask, visitedTasks);
          }
        }
      }
    }
  }
}
