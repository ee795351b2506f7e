package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reference searches in the text order of the usages.
 */
public final class FindReferenceUtil {
  private FindReferenceUtil() {
  }

  /**
   * The elements that refer to the variable and start at or after the offset, in the order they
   * appear in the file.
   */
  @NotNull
  public static Iterable<PsiElement> getReferencesAfter(@NotNull final JSVariable variable, final int offset) {
    final List<PsiElement> result = new ArrayList<>();
    // The search covers the whole use scope, but only usages in the variable's own file are kept.
    // Offsets can only be compared within one file.
    for (PsiReference reference : ReferencesSearch.search(variable, variable.getUseScope()).findAll()) {
      final PsiElement element = reference.getElement();
      if (element.getContainingFile() == variable.getContainingFile() && element.getTextRange().getStartOffset() >= offset) {
        result.add(element);
      }
    }
    // The result is sorted by start offset so it follows the text order, whatever order the search
    // returned.
    result.sort(Comparator.comparingInt(element -> element.getTextRange().getStartOffset()));
    return result;
  }
}
