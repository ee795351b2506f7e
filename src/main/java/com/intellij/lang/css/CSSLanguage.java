package com.intellij.lang.css;

import com.intellij.lang.Language;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The CSS language. Stylesheet dialects are languages derived from this one, so "is kind of CSS"
 * checks cover them too.
 */
public class CSSLanguage extends Language implements CssLanguageProperties {
  /**
   * This is the only plain CSS instance. Dialects pass a base language to the protected
   * constructor instead.
   */
  public static final CSSLanguage INSTANCE = new CSSLanguage();

  private CSSLanguage() {
    super("CSS", "text/css");
  }

  protected CSSLanguage(@NotNull Language baseLanguage, @NonNls @NotNull String id, @NonNls @NotNull String... mimeTypes) {
    super(baseLanguage, id, mimeTypes);
  }

  @Override
  public boolean isIndentBased() {
    // Plain CSS marks blocks with braces, not indentation.
    return false;
  }
}
