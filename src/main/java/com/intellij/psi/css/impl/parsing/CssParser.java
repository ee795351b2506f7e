package com.intellij.psi.css.impl.parsing;

import com.intellij.lang.PsiParser;

/**
 * A parser of CSS or of a CSS dialect.
 */
public interface CssParser extends PsiParser {
  /**
   * Whether the current token is an identifier of the language.
   */
  boolean isIdent();
}
