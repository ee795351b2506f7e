// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ProjectScope {
  private ProjectScope() {
  }

  @NotNull
  public static GlobalSearchScope getAllScope(@NotNull Project project) {
    return GlobalSearchScope.allScope(project);
  }

  @NotNull
  public static GlobalSearchScope getProjectScope(@NotNull Project project) {
    return GlobalSearchScope.projectScope(project);
  }

  @NotNull
  public static GlobalSearchScope getContentScope(@NotNull Project project) {
    return GlobalSearchScope.projectScope(project);
  }

  /**
   * There is no project model here to tell library files apart, so no file is in it.
   */
  @NotNull
  public static GlobalSearchScope getLibrariesScope(@NotNull Project project) {
    return GlobalSearchScope.filesScope(project, java.util.Collections.emptyList());
  }
}
