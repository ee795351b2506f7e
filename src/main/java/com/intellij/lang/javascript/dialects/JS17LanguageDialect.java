/*
 * Defines the JavaScript 1.7 dialect, named "JavaScript 1.7", backed by the JS_1_7 option holder
 * and using the js extension, and ranks it above 1.6 in version comparisons.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

import org.jetbrains.annotations.NotNull;

public class JS17LanguageDialect extends JSLanguageDialect {
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JS_1_7;

  public JS17LanguageDialect() {
    super("JavaScript 1.7", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return "js";
  }

  @Override
  public boolean isAtLeast(@NotNull JSLanguageDialect dialect) {
    // True if the base check passes or 1.6 already reaches the dialect, so 1.7 covers everything
    // 1.6 covers.
    return super.isAtLeast(dialect) || JavaScriptSupportLoader.JAVASCRIPT_1_6.isAtLeast(dialect);
  }
}
