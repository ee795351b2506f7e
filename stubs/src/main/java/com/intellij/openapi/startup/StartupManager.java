// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * The stand-in project is initialized at once, so the work runs right away.
 */
public class StartupManager {
  private static final StartupManager ourInstance = new StartupManager();

  @NotNull
  public static StartupManager getInstance(@NotNull Project project) {
    // One manager is shared by all projects.
    return ourInstance;
  }

  public void runWhenProjectIsInitialized(@NotNull Runnable action) {
    action.run();
  }
}
