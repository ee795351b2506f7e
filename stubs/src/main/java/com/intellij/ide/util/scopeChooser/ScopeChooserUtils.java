// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.scopeChooser;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScopeChooserUtils {
  private ScopeChooserUtils() {
  }

  /**
   * Named scopes are defined in the project's settings, which are not available here: no scope is found by name.
   */
  @NotNull
  public static GlobalSearchScope findScopeByName(@NotNull Project project, @Nullable String scopeName) {
    return GlobalSearchScope.EMPTY_SCOPE;
  }
}
