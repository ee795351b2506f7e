/*
 * Describes TypeScript with JSX, taking its extension from the TSX file type and parsing with a
 * TypeScript parser bound to this dialect. Its isAtLeast check merges what TypeScript grants with
 * what JSX Harmony grants.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptJSXLanguageDialect extends JSLanguageDialect {

  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.TSX;

  public TypeScriptJSXLanguageDialect() {
    super("TypeScript JSX", DIALECT_OPTION_HOLDER, JavaScriptSupportLoader.TYPESCRIPT, "text/tsx", "tsx");
  }

  @Override
  public String getFileExtension() {
    return getAssociatedFileType().getDefaultExtension();
  }

  @NotNull
  @Override
  public LanguageFileType getAssociatedFileType() {
    return TypeScriptJSXFileType.INSTANCE;
  }

  @Override
  public JavaScriptParser<?,?,?,?> createParser(@NotNull PsiBuilder builder) {
    return new TypeScriptParser(this, builder);
  }

  @Override
  public boolean isAtLeast(@NotNull JSLanguageDialect other) {
    // Either the parent check or JSX Harmony's own check is enough, so any dialect that JSX
    // Harmony is at least, this dialect is at least too.
    return super.isAtLeast(other) || JavaScriptSupportLoader.JSX_HARMONY.isAtLeast(other);
  }
}
