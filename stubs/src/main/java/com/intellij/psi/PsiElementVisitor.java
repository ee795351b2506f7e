// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/**
 * Visits elements; each element calls the visit method of its kind from its accept method.
 */
public abstract class PsiElementVisitor {
  public static final PsiElementVisitor EMPTY_VISITOR = new PsiElementVisitor() {
    @Override
    public void visitElement(@NotNull PsiElement element) {
    }
  };

  public void visitElement(@NotNull PsiElement element) {
  }

  public void visitFile(@NotNull PsiFile file) {
    visitElement(file);
  }

  public void visitComment(@NotNull PsiComment comment) {
    visitElement(comment);
  }

  public void visitWhiteSpace(@NotNull PsiWhiteSpace space) {
    visitElement(space);
  }

  public void visitErrorElement(@NotNull PsiErrorElement element) {
    visitElement(element);
  }
}
