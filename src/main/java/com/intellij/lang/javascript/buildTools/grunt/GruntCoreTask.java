/*
 * Turns a task's list of target names into GruntTargetTask objects, each built with a reference
 * back to this task. The resulting list is fixed at construction, and toString reads the target
 * names back from it.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntCoreTask extends GruntTask {

  private final List<GruntTargetTask> myTargetTasks;

  public GruntCoreTask(@NotNull GruntfileStructure structure,
                       @NotNull String name,
                       @Nullable String info,
                       @Nullable String filePath,
                       boolean multiTask,
                       @NotNull List<String> targetNames) {
    super(structure, name, info, filePath, multiTask);
    // Lists.transform is a lazy view, so copying it here runs the function exactly once per name;
    // each target therefore has one GruntTargetTask, and the list keeps the order of targetNames.
    myTargetTasks = ImmutableList.copyOf(Lists.transform(targetNames, new Function<String, GruntTargetTask>() {
      public GruntTargetTask apply(String targetName) {
        return new GruntTargetTask(GruntCoreTask.this, targetName);
      }
    }));
  }

  @NotNull
  public List<GruntTargetTask> getTargetTasks() {
    return myTargetTasks;
  }

  @Override
  public String toString() {
    // This view is recomputed on each toString call, so a task named uglify with targets dist and
    // dev prints as "uglify, targets: [dist, dev]".
    List<String> targetNames = Lists.transform(myTargetTasks, new Function<GruntTargetTask, String>() {
      public String apply(GruntTargetTask targetTask) {
        return targetTask.getTargetName();
      }
    });
    return getName() + ", targets: " + targetNames;
  }
}
