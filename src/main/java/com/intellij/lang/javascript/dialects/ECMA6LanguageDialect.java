/*
 * Declares the ECMAScript 6 dialect. It hands the base dialect a display name, its option holder
 * and further identifier strings, reports js as its file extension, and builds a new ES6Parser
 * over each given PsiBuilder.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.parsing.JavaScriptParser;

import org.jetbrains.annotations.NotNull;

public class ECMA6LanguageDialect extends JSLanguageDialect {
  /**
   * The ES6 parser definition's lexer and the ES6 highlighter factory read this same holder, so
   * lexing and highlighting see one option set.
   */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.ECMA_6;

  public ECMA6LanguageDialect() {
    super("ECMAScript 6", DIALECT_OPTION_HOLDER, "text/ecmascript-6", "module", "es6");
  }

  @Override
  public String getFileExtension() {
    return "js";
  }

  @Override
  public JavaScriptParser<?, ?, ?, ?> createParser(@NotNull final PsiBuilder builder) {
    return new ES6Parser<>(builder);
  }

  @Override
  public boolean isAtLeast(@NotNull final JSLanguageDialect other) {
    // Beyond the base class check, ES6 also counts as at least every dialect that JavaScript 1.5
    // is at least.
    return super.isAtLeast(other) || JavaScriptSupportLoader.JAVASCRIPT_1_5.isAtLeast(other);
  }
}
