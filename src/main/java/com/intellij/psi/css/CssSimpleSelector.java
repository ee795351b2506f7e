package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element name (or "*") with its suffixes: classes, ids, attributes and pseudo-classes.
 */
public interface CssSimpleSelector extends CssElement {
  CssSimpleSelector[] EMPTY_ARRAY = new CssSimpleSelector[0];

  /**
   * The element name, "*" for the universal selector, or "" when there is none.
   */
  @NotNull
  String getElementName();

  /**
   * True for "*", in which case getElementName returns "*" as well.
   */
  boolean isUniversalSelector();

  /**
   * Never null; a bare element name yields an empty array.
   */
  @NotNull
  CssSelectorSuffix[] getSelectorSuffixes();

  /**
   * The combinator written before this simple selector (">", "+", "~"...), null for a descendant
   * or the first simple selector.
   */
  @Nullable
  String getCombinator();
}
