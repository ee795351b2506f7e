package com.intellij.lang.javascript.nashorn;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.nashorn.parsing.NashornJSParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;

import org.jetbrains.annotations.NotNull;

/**
 * The JavaScript of the Nashorn engine of the JVM: ECMAScript 5.1 with the Mozilla extensions
 * (for each, const) and, in scripting mode, here documents and function literals given after the
 * parentheses of a call.
 */
public class NashornJSLanguageDialect extends JSLanguageDialect {
  /**
   * Shared with the Nashorn parser definition's lexer, so both read the same options.
   */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.NASHORN;

  public NashornJSLanguageDialect() {
    super("Nashorn JS", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return "js";
  }

  @Override
  public boolean isAtLeast(@NotNull JSLanguageDialect dialect) {
    // Besides its own level, Nashorn also counts as reaching every dialect that JavaScript 1.8
    // reaches.
    return super.isAtLeast(dialect) || JavaScriptSupportLoader.JAVASCRIPT_1_8.isAtLeast(dialect);
  }

  @Override
  public JavaScriptParser<?, ?, ?, ?> createParser(@NotNull PsiBuilder builder) {
    // The Nashorn parser adds the heredoc and trailing-function rules on top of the JavaScript
    // ones.
    return new NashornJSParser(builder);
  }
}
