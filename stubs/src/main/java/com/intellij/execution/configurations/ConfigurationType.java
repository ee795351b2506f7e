// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigurationType {
  @NotNull
  String getDisplayName();

  String getConfigurationTypeDescription();

  Icon getIcon();

  @NotNull
  String getId();

  ConfigurationFactory[] getConfigurationFactories();

  @Nullable
  default String getHelpTopic() {
    return null;
  }
}
