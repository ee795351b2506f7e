/*
 * Defines the JavaScript 1.8 dialect, named "JavaScript 1.8", backed by the JS_1_8 option holder
 * and using the js extension, and ranks it above 1.7 in version comparisons.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

import org.jetbrains.annotations.NotNull;

public class JS18LanguageDialect extends JSLanguageDialect {
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JS_1_8;

  public JS18LanguageDialect() {
    super("JavaScript 1.8", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return "js";
  }

  @Override
  public boolean isAtLeast(@NotNull JSLanguageDialect dialect) {
    // True if the base check passes or the 1.7 constant reaches the dialect, so 1.8 covers
    // everything 1.7 covers.
    return super.isAtLeast(dialect) || JavaScriptSupportLoader.JAVASCRIPT_1_7.isAtLeast(dialect);
  }
}
