/*
 * Represents one target of a multi-target Grunt task as a task of its own, named "core:target",
 * with no info and with the core task's structure, file path and multi flag.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import org.jetbrains.annotations.NotNull;

public class GruntTargetTask extends GruntTask {

  private final GruntCoreTask myCoreTask;
  private final String myTargetName;

  protected GruntTargetTask(@NotNull GruntCoreTask coreTask, @NotNull String targetName) {
    super(coreTask.getStructure(), coreTask.getName() + ":" + targetName, null, coreTask.getFilePath(), coreTask.isMulti());
    myCoreTask = coreTask;
    myTargetName = targetName;
  }

  @NotNull
  public GruntCoreTask getCoreTask() {
    return myCoreTask;
  }

  @NotNull
  public String getTargetName() {
    return myTargetName;
  }
}
