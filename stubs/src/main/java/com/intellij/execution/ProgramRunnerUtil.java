// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public final class ProgramRunnerUtil {
  private ProgramRunnerUtil() {
  }

  /**
   * Does nothing in this stub; the IDE runs the configuration.
   */
  public static void executeConfiguration(@NotNull RunnerAndConfigurationSettings configuration, @NotNull Executor executor) {
  }
}
