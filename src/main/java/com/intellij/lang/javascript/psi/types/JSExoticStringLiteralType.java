package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * A type that stands for a string literal but carries more than its text (e.g. a key that refers to
 * a declaration); it can be reduced to the plain string literal type.
 */
public interface JSExoticStringLiteralType extends JSType {
  /**
   * Drops the extra data, keeping only the string text as a plain literal type.
   */
  @NotNull
  JSPrimitiveLiteralType<String> asSimpleLiteralType();
}
