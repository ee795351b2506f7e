// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.impl;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RunConfigurationBeforeRunProvider {
  private RunConfigurationBeforeRunProvider() {
  }

  /**
   * Runs another configuration before a launch and tells whether it succeeded; nothing runs here.
   */
  public static boolean doExecuteTask(@NotNull ExecutionEnvironment env,
                                      @NotNull RunnerAndConfigurationSettings settings,
                                      @Nullable Object target) {
    return false;
  }
}
