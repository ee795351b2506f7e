package com.intellij.lang.javascript;

import com.intellij.lang.Language;

/**
 * The base JavaScript language. Every JavaScript dialect is a language derived from this one, so
 * "is kind of JavaScript" checks cover all of them; dialects built on another dialect are also
 * listed among this language's dialects (see JSLanguageDialect).
 */
public class JavascriptLanguage extends Language {
  /**
   * The single instance, which every dialect is derived from.
   */
  public static final JavascriptLanguage INSTANCE = new JavascriptLanguage();

  /**
   * Options of plain JavaScript with XML literals; used where no dialect can be detected.
   */
  public static final DialectOptionHolder E4X_OPTION_HOLDER = DialectOptionHolder.E4X;

  private JavascriptLanguage() {
    // "JavaScript" is the language ID; the strings after it are the MIME types it answers to.
    super("JavaScript", "text/javascript", "application/javascript", "application/x-javascript", "text/ecmascript",
          "application/ecmascript", "text/jscript");
  }
}
