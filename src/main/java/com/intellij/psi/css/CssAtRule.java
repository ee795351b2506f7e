package com.intellij.psi.css;

import com.intellij.psi.css.descriptor.CssContextType;

import org.jetbrains.annotations.NotNull;

/**
 * An at-rule such as @media, @page or @font-face.
 */
public interface CssAtRule extends CssElement {
  /**
   * Shared empty result, so callers with nothing to return need not allocate an array.
   */
  CssAtRule[] EMPTY_ARRAY = new CssAtRule[0];

  /**
   * The context the at-rule gives to what it contains; UNKNOWN for at-rules the scheme does not know.
   */
  @NotNull
  CssContextType getType();
}
