// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

public interface Module extends ComponentManager {
  Module[] EMPTY_ARRAY = new Module[0];

  @NotNull
  String getName();

  @NotNull
  Project getProject();

  @NotNull
  String getModuleFilePath();

  @NotNull
  GlobalSearchScope getModuleWithDependenciesScope();

  @NotNull
  GlobalSearchScope getModuleContentWithDependenciesScope();
}
