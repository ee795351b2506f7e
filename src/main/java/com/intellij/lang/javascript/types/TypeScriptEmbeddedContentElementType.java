package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSLanguageDialect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Embedded script content in TypeScript or TSX, e.g. a script tag of type "ts"; it always parses
 * with the given TypeScript dialect.
 */
public class TypeScriptEmbeddedContentElementType extends JSEmbeddedContentElementType {
  /**
   * Both arguments go to the superclass unchanged; the dialect may be null.
   */
  public TypeScriptEmbeddedContentElementType(@Nullable JSLanguageDialect dialect, @NotNull String name) {
    super(dialect, name);
  }
}
