// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator.resultUI;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class BaseDuplicatesView implements DuplicatesView {
  private final Project myProject;

  public BaseDuplicatesView(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }
}
