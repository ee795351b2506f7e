/*
 * Finds usages in other files of a definition whose effective search scope is local but which is
 * re-exported through the CommonJS export namespace. Occurrences of its name in the local scope go
 * to MyProcessor. MyProcessor keeps only references that resolve to the target and form the right
 * operand of an assignment to a same-named export definition, as in `exports.foo = foo`. Each
 * match queues a nested reference search for that export definition. The scope is the user's scope
 * with the exporting file excluded through ES6ExportDefaultReferenceSearcher. Results found by the
 * nested search are passed straight to the outer consumer.
 */
package com.intellij.lang.ecmascript6.findUsages;

import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.QuerySearchRequest;
import com.intellij.psi.search.RequestResultProcessor;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class JSExportDefinitionReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  public JSExportDefinitionReferenceSearcher() {
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiReference> consumer) {
    PsiElement target = queryParameters.getElementToSearch();
    if (!(target instanceof JSPsiNamedElementBase)) return;
    String name = ((JSPsiNamedElementBase)target).getName();
    if (name == null) return;
    SearchScope scope = queryParameters.getEffectiveSearchScope();
    // This only applies when the search was narrowed to a local scope by the element itself rather
    // than chosen by the user. Otherwise the regular search already spans the scope the user asked
    // for.
    if (!(queryParameters.getScopeDeterminedByUser() instanceof LocalSearchScope) && scope instanceof LocalSearchScope) {
      SearchRequestCollector collector = queryParameters.getOptimizer();
      collector.searchWord(name, scope, UsageSearchContext.IN_CODE, true, target, new MyProcessor(queryParameters));
    }
  }

  private static class MyProcessor extends RequestResultProcessor {
    private final ReferencesSearch.SearchParameters myQueryParameters;
    /**
     * One collector per processor, sharing the outer search session, is reused for every nested
     * request this processor queues.
     */
    private final SearchRequestCollector myOwnCollector;

    MyProcessor(@NotNull ReferencesSearch.SearchParameters queryParameters) {
      myQueryParameters = queryParameters;
      myOwnCollector = new SearchRequestCollector(queryParameters.getOptimizer().getSearchSession());
    }

    @Override
    public boolean processTextOccurrence(@NotNull PsiElement element,
                                         int offsetInElement,
                                         @NotNull Processor<? super PsiReference> consumer) {
      // Returning true skips occurrences that are not plain references while letting the outer
      // search continue.
      if (!(element instanceof JSReferenceExpression)) return true;
      JSReferenceExpression reference = (JSReferenceExpression)element;
      if (!reference.isReferenceTo(myQueryParameters.getElementToSearch())) return true;
      PsiElement parent = element.getParent();
      // In `exports.foo = foo` the right-hand `foo` passes; an occurrence on the left side or
      // outside an assignment is ignored.
      if (!(parent instanceof JSAssignmentExpression) || ((JSAssignmentExpression)parent).getROperand() != element) return true;
      JSExpression lOperand = ((JSAssignmentExpression)parent).getLOperand();
      // same-named assignment into the CommonJS export namespace: search usages of the exported definition elsewhere
      if (lOperand instanceof JSDefinitionExpression &&
          Objects.equals(reference.getReferenceName(), lOperand.getName()) &&
          CommonJSUtil.isExportNamespace(((JSDefinitionExpression)lOperand).getJSNamespace().getQualifiedName())) {

        // The exporting file is left out, since occurrences there are covered by the local search.
        SearchScope scope = ES6ExportDefaultReferenceSearcher
          .excludeCurrentModuleScope(myQueryParameters.getScopeDeterminedByUser(), lOperand.getContainingFile());
        // The nested search is queued on the outer optimizer, and the lambda returns the
        // consumer's result, so a consumer that stops also stops the nested search.
        myQueryParameters.getOptimizer().searchQuery(
          new QuerySearchRequest(ReferencesSearch.search(lOperand, scope), myOwnCollector, false, (ref, c) -> consumer.process(ref)));
      }
      return true;
    }
  }
}
