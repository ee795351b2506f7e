// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class SafeDeleteProcessor {
  private SafeDeleteProcessor() {
  }

  /**
   * True for an element inside one of the elements to delete.
   */
  @NotNull
  public static Condition<PsiElement> getDefaultInsideDeletedCondition(PsiElement @NotNull [] elementsToDelete) {
    return usage -> {
      for (PsiElement element : elementsToDelete) {
        if (PsiTreeUtil.isAncestor(element, usage, false)) return true;
      }
      return false;
    };
  }

  /**
   * Adds the references to the element from outside the elements to delete. There are no indexes
   * to search here, so none are found.
   */
  public static void findGenericElementUsages(@NotNull PsiElement element, @NotNull List<? super UsageInfo> usages, PsiElement @NotNull [] allElementsToDelete) {
  }
}
