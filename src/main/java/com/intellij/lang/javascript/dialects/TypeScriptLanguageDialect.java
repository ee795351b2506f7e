/*
 * Describes plain TypeScript: named "TypeScript" with the TS option holder, taking its extension
 * from the TypeScript file type and parsing with a TypeScript parser created from the builder
 * alone. Its isAtLeast widens the parent check with JavaScript 1.5 and ECMAScript 6.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptLanguageDialect extends JSLanguageDialect {

  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.TS;

  public TypeScriptLanguageDialect() {
    // Unlike the TSX dialect, only the name and option holder are passed here.
    super("TypeScript", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return getAssociatedFileType().getDefaultExtension();
  }

  @NotNull
  @Override
  public LanguageFileType getAssociatedFileType() {
    return TypeScriptFileType.INSTANCE;
  }

  @Override
  public JavaScriptParser<?,?,?,?> createParser(@NotNull PsiBuilder builder) {
    // The builder-only constructor is used, whereas the TSX dialect also passes itself to the
    // parser.
    return new TypeScriptParser(builder);
  }

  @Override
  public boolean isAtLeast(@NotNull JSLanguageDialect other) {
    // TypeScript also counts as at least anything JavaScript 1.5 or ECMAScript 6 covers, beyond
    // what its own option holder grants.
    return super.isAtLeast(other) || JavaScriptSupportLoader.JAVASCRIPT_1_5.isAtLeast(other) ||
           JavaScriptSupportLoader.ECMA_SCRIPT_6.isAtLeast(other);
  }
}
