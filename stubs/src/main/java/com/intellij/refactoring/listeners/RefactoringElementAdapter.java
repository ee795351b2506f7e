// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A listener that treats moving and renaming the same way.
 */
public abstract class RefactoringElementAdapter implements RefactoringElementListener {
  @Override
  public final void elementMoved(@NotNull PsiElement newElement) {
    elementRenamedOrMoved(newElement);
  }

  @Override
  public final void elementRenamed(@NotNull PsiElement newElement) {
    elementRenamedOrMoved(newElement);
  }

  protected abstract void elementRenamedOrMoved(@NotNull PsiElement newElement);

  public void undoElementMovedOrRenamed(@NotNull PsiElement newElement, @NotNull String oldQualifiedName) {
  }
}
