package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Visits an element and all elements below it, depth first, until stopWalking is called.
 */
public class JSRecursiveWalkingElementVisitor extends JSElementVisitor {
  private boolean myStopped;

  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (myStopped) return;
    PsiElement child = element.getFirstChild();
    while (child != null && !myStopped) {
      // The next sibling is read before the child is visited, and the walk goes on from it after
      // the visit.
      final PsiElement next = child.getNextSibling();
      child.accept(this);
      // A child whose visit stopped the walk gets no elementFinished call.
      if (!myStopped) elementFinished(child);
      child = next;
    }
  }

  /**
   * Called when the walk has visited an element and everything below it.
   */
  protected void elementFinished(@NotNull PsiElement element) {
  }

  /**
   * Ends the walk: no element is visited after the current one.
   */
  public void stopWalking() {
    myStopped = true;
  }
}
