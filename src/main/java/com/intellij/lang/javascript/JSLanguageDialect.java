/*
 * Base class for JavaScript dialect languages: each instance carries a DialectOptionHolder fixed
 * at construction and a parent language, and a dialect built on a parent other than
 * JavascriptLanguage.INSTANCE adds itself to that language's dialect list while being constructed.
 * isAtLeast compares dialects by walking the parent chain, and createParser hands this dialect to
 * a new JavaScriptParser.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.parsing.JavaScriptParser;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class JSLanguageDialect extends Language {
  private final DialectOptionHolder myDialectOptionsHolder;

  /**
   * Uses JavascriptLanguage.INSTANCE as the parent, so the registration in the other constructor
   * is skipped.
   */
  public JSLanguageDialect(final @NonNls @NotNull String id, final @NotNull DialectOptionHolder dialectOptionsHolder, final String... mimeTypes) {
    this(id, dialectOptionsHolder, JavascriptLanguage.INSTANCE, mimeTypes);
  }

  public JSLanguageDialect(final @NonNls @NotNull String id, final @NotNull DialectOptionHolder dialectOptionsHolder, final Language baseLanguage, final String... mimeTypes) {
    super(baseLanguage, id, mimeTypes);

    myDialectOptionsHolder = dialectOptionsHolder;

    // dialects derived from another dialect are registered with the base JavaScript language
    if (baseLanguage != JavascriptLanguage.INSTANCE) {
      JavascriptLanguage.INSTANCE.getDialects().add(this);
    }
  }

  public abstract @NonNls String getFileExtension();

  public final @NotNull DialectOptionHolder getOptionHolder() {
    //noinspection ConstantConditions
    return myDialectOptionsHolder;
  }

  /**
   * True when other is this dialect or any JSLanguageDialect ancestor; recursion stops at the
   * first parent that is not a JSLanguageDialect. If B is built on A, B.isAtLeast(A) is true after
   * one recursive step.
   */
  public boolean isAtLeast(final @NotNull JSLanguageDialect other) {
    if (this == other) return true;
    Language baseLanguage = getBaseLanguage();
    return baseLanguage instanceof JSLanguageDialect &&
           ((JSLanguageDialect)baseLanguage).isAtLeast(other);
  }

  public JavaScriptParser<?, ?, ?, ?> createParser(final @NotNull PsiBuilder builder) {
    return new JavaScriptParser(this, builder);
  }

  public boolean isCaseSensitive() {
    return true;
  }
}
