// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search.searches;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.SearchSession;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the references to an element. In a local scope its elements are walked and asked for their
 * references; there are no indexes to search a wider scope, so nothing is found there.
 */
public final class ReferencesSearch {
  private ReferencesSearch() {
  }

  @NotNull
  public static Query<PsiReference> search(@NotNull PsiElement element) {
    return search(element, GlobalSearchScope.allScope(element.getProject()), false);
  }

  @NotNull
  public static Query<PsiReference> search(@NotNull PsiElement element, @NotNull SearchScope searchScope) {
    return search(element, searchScope, false);
  }

  @NotNull
  public static Query<PsiReference> search(@NotNull PsiElement element, @NotNull SearchScope searchScope, boolean ignoreAccessScope) {
    return search(new SearchParameters(element, searchScope, ignoreAccessScope));
  }

  @NotNull
  public static Query<PsiReference> search(@NotNull SearchParameters parameters) {
    return new AbstractQuery<PsiReference>() {
      @Override
      protected boolean processResults(@NotNull Processor<? super PsiReference> consumer) {
        SearchScope scope = parameters.getEffectiveSearchScope();
        if (!(scope instanceof LocalSearchScope)) return true;
        PsiElement target = parameters.getElementToSearch();
        for (PsiElement root : ((LocalSearchScope)scope).getScope()) {
          boolean goOn = PsiTreeUtil.processElements(root, element -> {
            for (PsiReference reference : element.getReferences()) {
              if (reference.isReferenceTo(target) && !consumer.process(reference)) return false;
            }
            return true;
          });
          if (!goOn) return false;
        }
        return true;
      }
    };
  }

  public static void searchOptimized(@NotNull PsiElement element,
                                     @NotNull SearchScope searchScope,
                                     boolean ignoreAccessScope,
                                     @NotNull SearchRequestCollector collector,
                                     @NotNull Processor<? super PsiReference> processor) {
  }

  public static class SearchParameters {
    private final PsiElement myElementToSearch;
    private final SearchScope myScope;
    private final boolean myIgnoreAccessScope;
    private final SearchRequestCollector myOptimizer;

    public SearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope, boolean ignoreAccessScope,
                            @Nullable SearchRequestCollector optimizer) {
      myElementToSearch = elementToSearch;
      myScope = scope;
      myIgnoreAccessScope = ignoreAccessScope;
      myOptimizer = optimizer != null ? optimizer : new SearchRequestCollector(new SearchSession());
    }

    public SearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope, boolean ignoreAccessScope) {
      this(elementToSearch, scope, ignoreAccessScope, null);
    }

    @NotNull
    public PsiElement getElementToSearch() {
      return myElementToSearch;
    }

    @NotNull
    public Project getProject() {
      return myElementToSearch.getProject();
    }

    public boolean isIgnoreAccessScope() {
      return myIgnoreAccessScope;
    }

    @NotNull
    public SearchRequestCollector getOptimizer() {
      return myOptimizer;
    }

    @NotNull
    public SearchScope getScopeDeterminedByUser() {
      return myScope;
    }

    /**
     * The user's scope, narrowed to where the element can be used unless access is ignored.
     */
    @NotNull
    public SearchScope getEffectiveSearchScope() {
      if (myIgnoreAccessScope) return myScope;
      return myScope.intersectWith(myElementToSearch.getUseScope());
    }
  }
}
