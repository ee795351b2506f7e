package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSLanguageDialect;

import org.jetbrains.annotations.NotNull;

/**
 * A file type whose files are JavaScript of a particular dialect unless the configured language
 * level asks for a newer one.
 */
public interface JavaScriptDialectFileType {
  /**
   * Never null; the dialect used unless the language level asks for a newer one.
   */
  @NotNull
  JSLanguageDialect getDefaultLanguage();
}
