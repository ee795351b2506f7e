package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

import org.jetbrains.annotations.NotNull;

/**
 * JavaScript 1.6: JavaScript 1.5 with XML literals (E4X) and "for each".
 */
public class JS16LanguageDialect extends JSLanguageDialect {
  /**
   * Shared with the 1.6 parser definition's lexer, so both read the same options.
   */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JS_1_6;

  public JS16LanguageDialect() {
    super("JavaScript 1.6", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return "js";
  }

  /**
   * Without this override, a check for JavaScript 1.5, or for any dialect that 1.5 is at least,
   * would fail for 1.6 files, because the constructor names no base dialect.
   */
  @Override
  public boolean isAtLeast(@NotNull JSLanguageDialect dialect) {
    // 1.6 accepts everything 1.5 does.
    return super.isAtLeast(dialect) || JavaScriptSupportLoader.JAVASCRIPT_1_5.isAtLeast(dialect);
  }
}
