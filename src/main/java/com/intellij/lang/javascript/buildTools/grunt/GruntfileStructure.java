/*
 * Holds the task lists of one Grunt build file together with a name index over all of its tasks.
 * The lists start empty and are replaced as a whole by setTasks, which copies them into immutable
 * collections and rebuilds the index. getTaskNames and findTaskByName read only that index, so
 * they reflect the last setTasks call.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtTree;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntfileStructure extends JsbtFileStructure {
  private List<GruntAliasTask> myAliasTasks = ImmutableList.of();
  private List<GruntCoreTask> myCoreTasks = ImmutableList.of();
  private Map<String, GruntTask> myTaskByNameMap = ImmutableMap.of();

  public GruntfileStructure(@NotNull VirtualFile buildfile) {
    super(buildfile);
  }

  @NotNull
  @Override
  public List<String> getTaskNames() {
    // The index keeps insertion order, so names come back aliases first, then each core task
    // followed by its targets, with every name listed once.
    return ImmutableList.copyOf(myTaskByNameMap.keySet());
  }

  @NotNull
  public List<GruntAliasTask> getAliasTasks() {
    return myAliasTasks;
  }

  @NotNull
  public List<GruntCoreTask> getCoreTasks() {
    return myCoreTasks;
  }

  public void setTasks(@NotNull List<GruntAliasTask> aliasTasks, @NotNull List<GruntCoreTask> coreTasks) {
    myAliasTasks = ImmutableList.copyOf(aliasTasks);
    myCoreTasks = ImmutableList.copyOf(coreTasks);
    // A later put under an existing key replaces the value but keeps the key's first position. For
    // example, if an alias and a core task are both named build, the name sits where the alias was
    // added but maps to the core task.
    LinkedHashMap<String, GruntTask> taskByNameMap = new LinkedHashMap<>();
    for (GruntAliasTask aliasTask : aliasTasks) {
      taskByNameMap.put(aliasTask.getName(), aliasTask);
    }
    for (GruntCoreTask coreTask : coreTasks) {
      taskByNameMap.put(coreTask.getName(), coreTask);
      for (GruntTargetTask targetTask : coreTask.getTargetTasks()) {
        taskByNameMap.put(targetTask.getName(), targetTask);
      }
    }
    myTaskByNameMap = ImmutableMap.copyOf(taskByNameMap);
  }

  @Nullable
  public GruntTask findTaskByName(@NotNull String name) {
    return myTaskByNameMap.get(name);
  }

  @Nullable
  public static GruntfileStructure getUserObject(@Nullable DefaultMutableTreeNode node) {
    return JsbtTree.getUserObject(node, GruntfileStructure.class);
  }
}
