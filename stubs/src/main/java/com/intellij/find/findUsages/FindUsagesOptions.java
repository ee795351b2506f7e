// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find.findUsages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

/**
 * What a find usages search looks for and where.
 */
public class FindUsagesOptions {
  @NotNull public SearchScope searchScope;
  public boolean isSearchForTextOccurrences = true;
  public boolean isUsages = true;

  public FindUsagesOptions(@NotNull Project project) {
    this(GlobalSearchScope.projectScope(project));
  }

  public FindUsagesOptions(@NotNull SearchScope searchScope) {
    this.searchScope = searchScope;
  }
}
