package com.intellij.psi.css.impl;

import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * A CSS token in the tree: identifier, number, punctuation...
 */
public class CssTokenImpl extends LeafPsiElement {
  public CssTokenImpl(@NotNull IElementType type, @NotNull CharSequence text) {
    super(type, text);
  }

  /**
   * Tokens take their references (such as @value names) from the reference contributors.
   */
  @NotNull
  @Override
  public PsiReference[] getReferences() {
    // Nothing is kept here; each call asks the registered providers.
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  @Override
  public String toString() {
    // Only the element type is printed, not the token text.
    return "CssToken:" + getElementType();
  }
}
