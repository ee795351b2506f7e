package com.intellij.lang.javascript.psi.impl;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A test on an element, e.g. whether an intention or an inspection applies to it.
 */
public interface JSElementPredicate {
  /**
   * True when the element passes the test; the element is never null.
   */
  boolean satisfiedBy(@NotNull PsiElement element);
}
