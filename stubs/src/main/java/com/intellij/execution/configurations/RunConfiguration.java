// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunConfiguration extends RunProfile, Cloneable {
  @Nullable
  ConfigurationFactory getFactory();

  @NotNull
  default ConfigurationType getType() {
    ConfigurationFactory factory = getFactory();
    // With no factory this stub returns null despite the NotNull mark, while the IDE's interface
    // returns its unknown configuration type.
    return factory == null ? null : factory.getType();
  }

  Project getProject();

  void setName(String name);

  @NotNull
  SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

  default void checkConfiguration() throws RuntimeConfigurationException {
  }

  default void readExternal(@NotNull Element element) throws InvalidDataException {
  }

  default void writeExternal(@NotNull Element element) throws WriteExternalException {
  }

  default void onNewConfigurationCreated() {
  }
}
