// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManagerEx extends ProjectRootManager {
  protected ProjectRootManagerEx(@NotNull Project project) {
    super(project);
  }

  @NotNull
  public static ProjectRootManagerEx getInstanceEx(@NotNull Project project) {
    return new ProjectRootManagerEx(project);
  }

  public void makeRootsChange(@NotNull Runnable runnable, boolean fileTypes, boolean fireEvents) {
    // Fires no roots-changed event here.
    runnable.run();
  }
}
