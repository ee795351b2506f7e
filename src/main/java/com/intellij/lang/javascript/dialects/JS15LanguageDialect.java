package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;

/**
 * JavaScript 1.5 (ECMAScript 3 and 5), the oldest dialect; the others build on its syntax.
 */
public class JS15LanguageDialect extends JSLanguageDialect {
  /**
   * Shared with the 1.5 parser definition's lexer, so both read the same options.
   */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JS_1_5;

  public JS15LanguageDialect() {
    // No dialect to build on is passed: the other dialects build on this one.
    super("JavaScript 1.5", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return "js";
  }
}
