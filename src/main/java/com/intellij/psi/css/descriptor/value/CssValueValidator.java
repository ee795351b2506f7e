package com.intellij.psi.css.descriptor.value;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Decides whether one element of a value (a term, or a ',' or '/' separator) is an occurrence of a
 * single-element node of a grammar. Dialects may accept more than plain CSS does.
 */
public interface CssValueValidator {
  /**
   * Gets one element and one node, never the neighbouring elements.
   */
  boolean isValid(@NotNull PsiElement element, @NotNull CssValueDescriptor descriptor);
}
