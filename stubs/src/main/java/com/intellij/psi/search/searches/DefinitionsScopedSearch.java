// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search.searches;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

public final class DefinitionsScopedSearch {
  private DefinitionsScopedSearch() {
  }

  public static class SearchParameters {
    private final PsiElement myElement;
    private final SearchScope myScope;
    private final boolean myCheckDeep;

    public SearchParameters(@NotNull PsiElement element) {
      this(element, GlobalSearchScope.allScope(element.getProject()), true);
    }

    public SearchParameters(@NotNull PsiElement element, @NotNull SearchScope scope, boolean checkDeep) {
      myElement = element;
      myScope = scope;
      myCheckDeep = checkDeep;
    }

    @NotNull
    public PsiElement getElement() {
      return myElement;
    }

    public boolean isCheckDeep() {
      return myCheckDeep;
    }

    @NotNull
    public SearchScope getScope() {
      return myScope;
    }

    @NotNull
    public Project getProject() {
      return myElement.getProject();
    }
  }
}
