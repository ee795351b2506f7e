/*
 * Base for result processors that accept only those text occurrences whose reference resolves to
 * the given target. For each match, the subclass may add follow-up requests to a fresh collector
 * in the same search session. Those requests run immediately against the same consumer.
 */
package com.intellij.lang.ecmascript6.findUsages;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.RequestResultProcessor;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

abstract class JSFindReferencesResultProcessor extends RequestResultProcessor {
  private final PsiElement myTarget;
  protected final ReferencesSearch.SearchParameters myQueryParameters;

  JSFindReferencesResultProcessor(final PsiElement target, final ReferencesSearch.SearchParameters queryParameters) {
    super(target);
    myTarget = target;
    myQueryParameters = queryParameters;

  }

  @Override
  public boolean processTextOccurrence(@NotNull final PsiElement element, final int offsetInElement, @NotNull final Processor<? super PsiReference> consumer) {
    // Resolving references reads PSI, so the caller must already hold read access.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    PsiReference ref = element.getReference();
    // An occurrence with no reference, or one resolving elsewhere, is skipped; returning true
    // keeps the outer search going.
    if (ref == null) return true;
    if (!ref.isReferenceTo(myTarget)) return true;

    SearchRequestCollector collector = new SearchRequestCollector(myQueryParameters.getOptimizer().getSearchSession());
    // Requests just added to a separate collector in the same search session are run now, and their
    // result decides whether the search continues.
    if (proceedWithReference(element, collector)) {
      // processRequests returns false once the consumer stops, and that false is passed up to halt
      // the outer search.
      return PsiSearchHelper.getInstance(element.getProject()).processRequests(collector, consumer);
    }
    return true;
  }

  /**
   * Implementations add requests to the collector and return true to have them run now; returning
   * false runs nothing.
   */
  protected abstract boolean proceedWithReference(@NotNull PsiElement element, SearchRequestCollector collector);
}
