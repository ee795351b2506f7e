/*
 * Handles requests to edit Node.js settings by opening the IDE settings dialog on the
 * NodeSettingsConfigurable page for the given project.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.javascript.nodejs.NodeJSSettingsManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class NodeJSSettingsManagerImpl implements NodeJSSettingsManager {

  @Override
  public void editSettings(@NotNull Project project) {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, NodeSettingsConfigurable.class);
  }
}
