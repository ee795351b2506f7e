// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ExecutionUtil {
  private ExecutionUtil() {
  }

  /**
   * Reports a failed launch in the tool window; nothing is shown here.
   */
  public static void handleExecutionError(@NotNull Project project,
                                          @NotNull String toolWindowId,
                                          @NotNull String taskName,
                                          @NotNull ExecutionException e) {
  }
}
