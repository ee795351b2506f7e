// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

/**
 * Where text occurrences of a deleted element are looked for, and which of them lie inside what
 * is deleted anyway.
 */
public class NonCodeUsageSearchInfo {
  private final Condition<PsiElement> myInsideDeletedCondition;
  private final Collection<PsiElement> myElementsToSearch;

  public NonCodeUsageSearchInfo(@NotNull Condition<PsiElement> insideDeletedCondition, @Nullable PsiElement elementToSearch) {
    myInsideDeletedCondition = insideDeletedCondition;
    myElementsToSearch = elementToSearch == null ? Collections.emptyList() : Collections.singletonList(elementToSearch);
  }
}
