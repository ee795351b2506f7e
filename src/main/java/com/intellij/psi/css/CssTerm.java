package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

/**
 * One term of a value: "10px", "red", "url(a.png)", "rgb(0, 0, 0)".
 */
public interface CssTerm extends CssElement {
  /**
   * Shared zero-length array for elements that have no terms.
   */
  CssTerm[] TERMS_EMPTY_ARRAY = new CssTerm[0];

  @NotNull
  CssTermType getTermType();
}
