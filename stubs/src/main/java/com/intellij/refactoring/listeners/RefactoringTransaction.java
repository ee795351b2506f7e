// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Collects the listeners of the elements a refactoring changes. No listener providers are known
 * here, so the listener of an element does nothing.
 */
public class RefactoringTransaction {
  @NotNull
  public RefactoringElementListener getElementListener(@NotNull PsiElement element) {
    return new RefactoringElementListener() {
      @Override
      public void elementMoved(@NotNull PsiElement newElement) {
      }

      @Override
      public void elementRenamed(@NotNull PsiElement newElement) {
      }
    };
  }
}
