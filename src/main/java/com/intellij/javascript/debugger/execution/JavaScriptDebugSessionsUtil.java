package com.intellij.javascript.debugger.execution;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the JavaScript debug configurations of a project.
 */
public final class JavaScriptDebugSessionsUtil {
  private JavaScriptDebugSessionsUtil() {
  }

  /**
   * The settings of the JavaScript debug configuration of the project that debugs the page of the URL, if there is
   * one.
   */
  @Nullable
  public static RunnerAndConfigurationSettings findExistingConfiguration(@NotNull String url, @NotNull Project project) {
    RunManager runManager = RunManager.getInstance(project);
    for (RunConfiguration configuration : runManager.getConfigurationsList(JavascriptDebugConfigurationType.getTypeInstance())) {
      // The stored URL must equal the given one exactly; the first match that has settings wins.
      if (configuration instanceof JavaScriptDebugConfiguration && url.equals(((JavaScriptDebugConfiguration)configuration).getUri())) {
        RunnerAndConfigurationSettings settings = runManager.findSettings(configuration);
        // A configuration without settings is skipped and the search goes on.
        if (settings != null) {
          return settings;
        }
      }
    }
    return null;
  }
}
