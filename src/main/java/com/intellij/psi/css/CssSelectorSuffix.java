package com.intellij.psi.css;

import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class, id, attribute or pseudo suffix of a simple selector.
 */
public interface CssSelectorSuffix extends CssElement, PsiNamedElement, NavigationItem {
  /**
   * Shared zero-length array for simple selectors that have no suffixes.
   */
  CssSelectorSuffix[] EMPTY_ARRAY = new CssSelectorSuffix[0];

  /**
   * The name without its leading '.', '#', ':' or brackets.
   */
  @Override
  @Nullable
  String getName();

  /**
   * Tells which prefix getName dropped, since the name alone cannot tell a class from an id.
   */
  @NotNull
  CssSelectorSuffixType getType();
}
