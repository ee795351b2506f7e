// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

public class FindSymbolParameters {
  private final GlobalSearchScope mySearchScope;

  public FindSymbolParameters(@NotNull GlobalSearchScope scope) {
    mySearchScope = scope;
  }

  @NotNull
  public GlobalSearchScope getSearchScope() {
    return mySearchScope;
  }

  public Project getProject() {
    return mySearchScope.getProject();
  }
}
