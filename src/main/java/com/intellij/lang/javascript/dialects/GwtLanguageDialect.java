package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;

/**
 * JavaScript of GWT native methods (JSNI), which may refer to Java members as
 * "@pkg.Class::member".
 */
public class GwtLanguageDialect extends JSLanguageDialect {
  /**
   * Shared with the GWT parser definition's lexer, so both read the same options.
   */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.GWT;

  public GwtLanguageDialect() {
    // No dialect to build on is passed here, unlike the Flow dialect.
    super("GWT JavaScript", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return "jsni";
  }
}
