/*
 * Adds references found in HTML files to a reference search, for JavaScript elements whose names
 * contain '$'. Files are found through a word from the name. Only reference expressions whose
 * referenced name equals the full name are kept. SingleTargetRequestResultProcessor then reports
 * those that refer to the searched element. The scan covers HTML files inside the query's
 * effective scope, is case-sensitive and also walks injected PSI.
 */
package com.intellij.lang.javascript.search;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.search.PsiSearchHelperImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.SingleTargetRequestResultProcessor;
import com.intellij.psi.search.TextOccurenceProcessor;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSInHtmlReferencesSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  @Override
  public void processQuery(@NotNull final ReferencesSearch.SearchParameters p, @NotNull final Processor<? super PsiReference> consumer) {
    PsiElement elementToSearch = p.getElementToSearch();
    if (!(elementToSearch instanceof JSElement)) return;

    // Reading the name touches PSI, so it is done in a read action.
    final String name = ReadAction.compute(() -> ((JSElement)elementToSearch).getName());
    // A name without '$' ends the search here with no results.
    if (name == null || !name.contains("$")) return;

    // the word index is queried with the longest '$'-separated part of the name
    final List<String> names = StringUtil.split(name, "$");
    // Sorts parts by length, longest first: "a$fooBar" splits into "a" and "fooBar", so "fooBar"
    // is the word looked up.
    ContainerUtil.sort(names, (o1, o2) -> o2.length() - o1.length());

    final String longest = ContainerUtil.getFirstItem(names);
    // If no part is left, or the longest is empty, there is no word to look up.
    if (StringUtil.isEmpty(longest)) return;
    final SingleTargetRequestResultProcessor singleTargetRequestResultProcessor = new SingleTargetRequestResultProcessor(elementToSearch);
    TextOccurenceProcessor occurenceProcessor = (element, offsetInElement) -> {
      // An index hit only proves the word occurs, so the full name is compared before the resolve
      // check; returning true keeps scanning past non-matches.
      if (element instanceof JSReferenceExpression && name.equals(((JSReferenceExpression)element).getReferenceName())) {
        return singleTargetRequestResultProcessor.processTextOccurrence(element, offsetInElement, consumer);
      }
      return true;
    };

    // All project HTML files intersected with the query's effective scope, so the caller's
    // restriction still applies.
    SearchScope scope = GlobalSearchScope.getScopeRestrictedByFileTypes(GlobalSearchScope.allScope(elementToSearch.getProject()), HtmlFileType.INSTANCE)
      .intersectWith(p.getEffectiveSearchScope());
    EnumSet<PsiSearchHelperImpl.Options> options = EnumSet.of(PsiSearchHelperImpl.Options.CASE_SENSITIVE_SEARCH, PsiSearchHelperImpl.Options.PROCESS_INJECTED_PSI);
    PsiSearchHelper helper = PsiSearchHelper.getInstance(elementToSearch.getProject());
    // The implementation class accepts an options set that enables case-sensitive matching and
    // injected PSI; any other helper gets the public overload with case sensitivity on and no
    // injected-PSI option.
    if (helper instanceof PsiSearchHelperImpl) {
      ((PsiSearchHelperImpl)helper).processElementsWithWord(occurenceProcessor, scope, longest, (short)8, options, null);
    }
    else {
      helper.processElementsWithWord(occurenceProcessor, scope, longest, (short)8, true);
    }
  }
}
