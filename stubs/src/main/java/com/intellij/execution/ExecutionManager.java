// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ExecutionManager {
  private final RunContentManager myContentManager = new RunContentManager();

  @NotNull
  public static ExecutionManager getInstance(@NotNull Project project) {
    // Without a registered service, a fresh manager each call.
    ExecutionManager manager = project.getService(ExecutionManager.class);
    return manager != null ? manager : new ExecutionManager();
  }

  @NotNull
  public RunContentManager getContentManager() {
    return myContentManager;
  }

  /**
   * Stops a running copy of the profile and starts it again; nothing is started here.
   */
  public void restartRunProfile(@NotNull ExecutionEnvironment environment) {
  }
}
