package com.intellij.psi.css;

import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element that holds a value made of terms: a declaration, a function call, a media feature.
 */
public interface CssValueOwner extends CssElement {
  /**
   * Null when there are no terms, while the two ranges below stay non-null even then.
   */
  @Nullable
  CssTermList getValue();

  /**
   * The range of the value in the file, including whatever closes it (such as a function's ')').
   */
  @NotNull
  TextRange getValueTextRange();

  /**
   * The range of the value terms only, without surrounding whitespace and delimiters.
   */
  @NotNull
  TextRange getTrimmedValueTextRange();
}
