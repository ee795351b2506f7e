// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import org.jetbrains.annotations.NotNull;

public interface RunnerAndConfigurationSettings {
  @NotNull
  ConfigurationType getType();

  @NotNull
  ConfigurationFactory getFactory();

  @NotNull
  RunConfiguration getConfiguration();

  void setName(String name);

  @NotNull
  String getName();
}
