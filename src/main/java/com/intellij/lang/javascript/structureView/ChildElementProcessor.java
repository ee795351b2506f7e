package com.intellij.lang.javascript.structureView;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the elements found as structure children, with the name they are grouped under.
 * Returns whether the element was taken.
 */
@FunctionalInterface
public interface ChildElementProcessor {
  /**
   * A false return lets a search for one child go on to the next candidate.
   */
  boolean process(@NotNull PsiElement element, @NotNull String name);
}
