package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Visits an element and all elements below it, depth first.
 */
public class JSRecursiveElementVisitor extends JSElementVisitor {
  @Override
  public void visitElement(@NotNull PsiElement element) {
    // Each child is visited with this same visitor, so the walk reaches every level of the tree.
    element.acceptChildren(this);
  }
}
