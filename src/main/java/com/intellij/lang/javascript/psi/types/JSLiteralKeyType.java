package com.intellij.lang.javascript.psi.types;

import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.Nullable;

/**
 * Any type description that has optional key, like parenthesized references and optional names.
 * {@link #resolveKey()} should result in unwrapped inner key, like string literal or number/qualified name for parenthesized references.
 */
public interface JSLiteralKeyType extends JSExoticStringLiteralType {

  /**
   * Null means the key cannot be resolved.
   */
  @Nullable
  ResolveResult[] resolveKey();
}
