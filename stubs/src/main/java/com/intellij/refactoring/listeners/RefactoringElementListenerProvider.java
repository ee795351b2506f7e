// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface RefactoringElementListenerProvider {
  @Nullable
  RefactoringElementListener getListener(PsiElement element);
}
