// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/**
 * Visits an element and, depth first, all of its descendants, until {@link #stopWalking()} is called.
 */
public abstract class PsiRecursiveElementWalkingVisitor extends PsiElementVisitor {
  private boolean myStopped;

  protected PsiRecursiveElementWalkingVisitor() {
    this(false);
  }

  /** With visitAllFileRoots, a file's visit would also go into the trees of its other languages (one tree here). */
  protected PsiRecursiveElementWalkingVisitor(boolean visitAllFileRoots) {
  }

  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (myStopped) return;
    PsiElement child = element.getFirstChild();
    while (child != null && !myStopped) {
      PsiElement next = child.getNextSibling();
      child.accept(this);
      if (!myStopped) elementFinished(child);
      child = next;
    }
  }

  protected void elementFinished(@NotNull PsiElement element) {
  }

  public void stopWalking() {
    myStopped = true;
  }
}
