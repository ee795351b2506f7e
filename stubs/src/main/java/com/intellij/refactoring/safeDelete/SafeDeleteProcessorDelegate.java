// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * Safe delete for some kind of elements.
 */
public interface SafeDeleteProcessorDelegate {
  boolean handlesElement(PsiElement element);

  @Nullable
  NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, PsiElement @NotNull [] allElementsToDelete, @NotNull List<UsageInfo> result);

  @Nullable
  Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete);

  @Nullable
  Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete, boolean askUser);

  @Nullable
  Collection<String> findConflicts(@NotNull PsiElement element, PsiElement @NotNull [] allElementsToDelete);

  UsageInfo @Nullable [] preprocessUsages(Project project, UsageInfo[] usages);

  void prepareForDeletion(PsiElement element) throws IncorrectOperationException;

  boolean isToSearchInComments(PsiElement element);

  void setToSearchInComments(PsiElement element, boolean enabled);

  boolean isToSearchForTextOccurrences(PsiElement element);

  void setToSearchForTextOccurrences(PsiElement element, boolean enabled);
}
