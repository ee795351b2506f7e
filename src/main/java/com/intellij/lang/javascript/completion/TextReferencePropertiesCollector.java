/*
 * Buffers completion elements in a list instead of passing them to the consumer, drops repeats by
 * PSI name and assigns each kept element a lookup priority. Members of interfaces listed in
 * OBJECT_FUNCTION_CLASS_NAMES get NESTING_LEVEL_1. Elements already prioritized at or below
 * TOP_LEVEL_SYMBOLS_FROM_OTHER_FILES keep their priority, and the rest get SMART_PRIORITY.
 * Matcher, sorter and case methods return this, so further additions land in the same list with
 * the constructor's matcher.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class TextReferencePropertiesCollector extends CompletionResultSet {
  protected TextReferencePropertiesCollector(@NotNull PrefixMatcher prefixMatcher, @NotNull Consumer<CompletionResult> consumer) {
    super(prefixMatcher, consumer, null);
  }

  @NotNull
  public List<LookupElement> getCollectedItems() {
    // The live list is returned, so later additions appear in it.
    return myCollectedItems;
  }

  @Override
  public void addElement(@NotNull LookupElement element) {
    PsiElement psiElement = element.getPsiElement();
    if (psiElement instanceof PsiNamedElement) {
      // Only elements whose PSI is a named element are checked for repeats; the first one added
      // under a name wins. Elements with no PSI, or unnamed PSI, are never dropped.
      if (!addedItems.add(((PsiNamedElement)psiElement).getName())) {
        return;
      }
    }

    if (psiElement != null) {
      TypeScriptInterface aInterface = PsiTreeUtil.getParentOfType(psiElement, TypeScriptInterface.class);
      // Membership is tested on the qualified name of the nearest enclosing TypeScript interface;
      // elements outside any interface skip this step.
      if (aInterface != null && JSCommonTypeNames.OBJECT_FUNCTION_CLASS_NAMES.contains(aInterface.getQualifiedName())) {
        myCollectedItems.add(JSCompletionUtil.withJSLookupPriority(element, JSLookupPriority.NESTING_LEVEL_1));
        return;
      }
    }

    // An element that is not a PrioritizedLookupElement always falls to the SMART_PRIORITY branch.
    if (element instanceof PrioritizedLookupElement &&
        ((PrioritizedLookupElement)element).getPriority() <= JSLookupPriority.TOP_LEVEL_SYMBOLS_FROM_OTHER_FILES.getPriorityValue()) {
      myCollectedItems.add(element);
    }
    else {
      myCollectedItems.add(JSCompletionUtil.withJSLookupPriority(element, JSLookupPriority.SMART_PRIORITY));
    }
  }

  @NotNull
  @Override
  public CompletionResultSet withPrefixMatcher(@NotNull PrefixMatcher matcher) {
    // Returning this keeps additions in this collector instead of a new result set with another
    // matcher.
    return this;
  }

  @NotNull
  @Override
  public CompletionResultSet withPrefixMatcher(@NotNull String prefix) {
    return this;
  }

  @NotNull
  @Override
  public CompletionResultSet withRelevanceSorter(@NotNull CompletionSorter sorter) {
    return this;
  }

  /**
   * Advertisements are discarded.
   */
  @Override
  public void addLookupAdvertisement(@NotNull String text) {

  }

  private final List<LookupElement> myCollectedItems = new ArrayList<>();
  /**
   * Names already added, used for the repeat check in addElement.
   */
  private final Set<String> addedItems = new HashSet<>();

  @NotNull
  @Override
  public CompletionResultSet caseInsensitive() {
    return this;
  }

  /**
   * Restart requests are ignored; nothing is shown to the user from this set.
   */
  @Override
  public void restartCompletionOnPrefixChange(ElementPattern<String> prefixCondition) {

  }

  @Override
  public void restartCompletionWhenNothingMatches() {

  }
}
