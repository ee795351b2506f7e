// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

public final class GlobalSearchScopeUtil {
  private GlobalSearchScopeUtil() {
  }

  /**
   * A global scope as it is, or a local one as the scope of the files that hold its elements.
   */
  @NotNull
  public static GlobalSearchScope toGlobalSearchScope(@NotNull SearchScope scope, @NotNull Project project) {
    if (scope instanceof GlobalSearchScope) {
      return (GlobalSearchScope)scope;
    }
    return GlobalSearchScope.filesScope(project, Arrays.asList(((LocalSearchScope)scope).getVirtualFiles()));
  }
}
