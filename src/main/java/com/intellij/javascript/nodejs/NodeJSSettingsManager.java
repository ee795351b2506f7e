package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.settings.NodeJSSettingsManagerImpl;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Opens the settings where the Node.js interpreter and the package manager of a project are configured.
 */
public interface NodeJSSettingsManager {

  void editSettings(@NotNull Project project);

  static void editSettingsAppropriately(@NotNull Project project) {
    NodeJSSettingsManager manager = ServiceManager.getService(NodeJSSettingsManager.class);
    // When no service is registered, the default implementation is used, so the settings still
    // open.
    if (manager == null) {
      manager = new NodeJSSettingsManagerImpl();
    }
    manager.editSettings(project);
  }
}
