// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search.searches;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.search.PsiSearchHelperImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.QuerySearchRequest;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.SearchSession;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.QueryExecutor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the references to an element, as the host does: the elements that the scope holds (those of a local
 * scope, the files under the project's folder that a global scope holds) are walked and asked for their
 * references, then the registered {@code referencesSearch} executors run, and the word searches and queries
 * that they ask for; each reference is reported once.
 */
public final class ReferencesSearch {
  private static final ExtensionPointName<QueryExecutor<PsiReference, SearchParameters>> EP_NAME =
    ExtensionPointName.create("com.intellij.referencesSearch");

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
        Set<Pair<PsiElement, TextRange>> reported = new HashSet<>();
        Processor<PsiReference> once = reference ->
          !reported.add(Pair.create(reference.getElement(), reference.getRangeInElement())) || consumer.process(reference);
        PsiElement target = parameters.getElementToSearch();
        for (PsiElement root : PsiSearchHelperImpl.getSearchRoots(parameters.getProject(), parameters.getEffectiveSearchScope())) {
          boolean goOn = PsiTreeUtil.processElements(root, element -> {
            for (PsiReference reference : element.getReferences()) {
              if (reference.isReferenceTo(target) && !once.process(reference)) return false;
            }
            return true;
          });
          if (!goOn) return false;
        }
        for (QueryExecutor<PsiReference, SearchParameters> executor : EP_NAME.getExtensionList()) {
          if (!executor.execute(parameters, once)) return false;
        }
        return PsiSearchHelper.getInstance(parameters.getProject()).processRequests(parameters.getOptimizer(), once);
      }
    };
  }

  public static void searchOptimized(@NotNull PsiElement element,
                                     @NotNull SearchScope searchScope,
                                     boolean ignoreAccessScope,
                                     @NotNull SearchRequestCollector collector,
                                     @NotNull Processor<? super PsiReference> processor) {
    collector.searchQuery(new QuerySearchRequest(search(element, searchScope, ignoreAccessScope), collector, false,
                                                 (reference, c) -> processor.process(reference)));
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
      // The stub narrows by the element's own getUseScope(), whereas the IDE takes the use scope
      // from PsiSearchHelper.getUseScope(), which also applies the registered use-scope enlargers
      // and optimizers.
      return myScope.intersectWith(myElementToSearch.getUseScope());
    }
  }
}
