/*
 * Abstract project service that exposes the template Node parameters, looked up through the
 * project's ServiceManager.
 */
package com.intellij.javascript.nodejs.execution;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NodeRunConfigurationAccessor {
  @Nullable
  public abstract String getTemplateNodeParameters();
  
  @Nullable
  public static NodeRunConfigurationAccessor getInstance(@NotNull final Project project) {
    // May yield null, matching the @Nullable contract, so callers must check.
    return ServiceManager.getService(project, NodeRunConfigurationAccessor.class);
  }
}
