package com.intellij.lang.javascript.frameworks.jquery;

import com.intellij.lang.css.CSSLanguage;

/**
 * The selector syntax of jQuery, as written in the selector strings passed to jQuery: a dialect of
 * CSS, so the CSS support applies to it, with its own parser ({@link JQueryCssParserDefinition})
 * and files ({@link JQueryCssFileImpl}).
 */
public final class JQueryCssLanguage extends CSSLanguage {
  /**
   * This is the only instance; the constructor is private.
   */
  public static final JQueryCssLanguage INSTANCE = new JQueryCssLanguage();

  private JQueryCssLanguage() {
    // Being based on CSS with the id "JQuery-CSS" is what lets the CSS support apply to this
    // dialect.
    super(CSSLanguage.INSTANCE, "JQuery-CSS");
  }
}
