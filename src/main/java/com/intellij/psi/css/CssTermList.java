package com.intellij.psi.css;

import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueMatchData;

import org.jetbrains.annotations.NotNull;

/**
 * The terms of a value with the separators (',' '/') between them.
 */
public interface CssTermList extends CssElement {
  /**
   * Only the terms; the ',' and '/' separators between them are not in this array.
   */
  @NotNull
  CssTerm[] getTerms();

  /**
   * Matches the terms against a value grammar.
   */
  @NotNull
  CssValueMatchData matchWithValueDescriptor(@NotNull CssValueDescriptor valueDescriptor);
}
