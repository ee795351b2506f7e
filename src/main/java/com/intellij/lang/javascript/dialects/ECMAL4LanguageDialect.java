package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.actionscript.parsing.ActionScriptParser;
import com.intellij.lang.javascript.ActionScriptFileType;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

/**
 * ActionScript 3, the ECMAScript 4 draft dialect of Flex sources and of script inside MXML.
 */
public class ECMAL4LanguageDialect extends JSLanguageDialect {
  /**
   * Shared with the ECMAScript 4 parser definition's lexer, so both read the same options.
   */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.ECMA_4;

  public ECMAL4LanguageDialect() {
    super("ECMAScript 4", DIALECT_OPTION_HOLDER, "text/actionscript");
  }

  @Override
  public String getFileExtension() {
    return "as";
  }

  @NotNull
  @Override
  public LanguageFileType getAssociatedFileType() {
    // Files of this dialect belong to the ActionScript file type, not the JavaScript one.
    return ActionScriptFileType.INSTANCE;
  }

  @Override
  public JavaScriptParser<?, ?, ?, ?> createParser(@NotNull PsiBuilder builder) {
    // ActionScript has packages, classes and typed declarations, so it gets its own parser rather
    // than the JavaScript one.
    return new ActionScriptParser(builder);
  }
}
