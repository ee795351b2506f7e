package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;

/**
 * A type that takes its final form only when all generic parameters are known.
 */
public interface JSTypeWithIncompleteSubstitution extends JSType {
  @NotNull
  JSType substituteCompletely();

  /**
   * Substitutes the type completely if it is such a type, or as usual otherwise.
   */
  @NotNull
  static JSType substituteCompletely(@NotNull JSType type) {
    // Any other type falls back to plain substitute, so the call works for every type.
    return type instanceof JSTypeWithIncompleteSubstitution ? ((JSTypeWithIncompleteSubstitution)type).substituteCompletely() : type.substitute();
  }
}
