package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.flow.psi.FlowJSParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;

import org.jetbrains.annotations.NotNull;

/**
 * JavaScript with Flow type annotations; it builds on JSX Harmony, so Flow files may hold tags.
 */
public class FlowJSLanguageDialect extends JSLanguageDialect {
  /**
   * Shared with the Flow parser definition's lexer, so both read the same options.
   */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.FLOW;

  public FlowJSLanguageDialect() {
    // JSX Harmony is passed as the dialect this one builds on.
    super("Flow JS", DIALECT_OPTION_HOLDER, JavaScriptSupportLoader.JSX_HARMONY);
  }

  @Override
  public String getFileExtension() {
    // Flow code is kept in ordinary .js files.
    return "js";
  }

  @Override
  public JavaScriptParser<?, ?, ?, ?> createParser(@NotNull PsiBuilder builder) {
    // Its own parser reads the type annotations.
    return new FlowJSParser(builder);
  }
}
