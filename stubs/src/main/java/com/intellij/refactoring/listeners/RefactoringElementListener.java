// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Told about an element that a refactoring moved or renamed.
 */
public interface RefactoringElementListener {
  void elementMoved(@NotNull PsiElement newElement);

  void elementRenamed(@NotNull PsiElement newElement);
}
