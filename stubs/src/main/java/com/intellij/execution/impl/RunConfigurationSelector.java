// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.impl;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.actionSystem.DataKey;
import org.jetbrains.annotations.NotNull;

public interface RunConfigurationSelector {
  DataKey<RunConfigurationSelector> KEY = DataKey.create("RunConfigurationSelector");

  void select(@NotNull RunConfiguration configuration);
}
