// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public class ProjectRootModificationTracker implements ModificationTracker {
  private static final ProjectRootModificationTracker INSTANCE = new ProjectRootModificationTracker();

  @NotNull
  public static ProjectRootModificationTracker getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  @Override
  public long getModificationCount() {
    // Never changes in this stub.
    return 0;
  }
}
