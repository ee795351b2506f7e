// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/**
 * Visits an XML element and, depth first, all of its descendants, until {@link #stopWalking()} is
 * called.
 */
public abstract class XmlRecursiveElementWalkingVisitor extends XmlElementVisitor {
  private boolean myStopped;

  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (myStopped) return;
    PsiElement child = element.getFirstChild();
    while (child != null && !myStopped) {
      PsiElement next = child.getNextSibling();
      child.accept(this);
      child = next;
    }
  }

  public void stopWalking() {
    myStopped = true;
  }
}
