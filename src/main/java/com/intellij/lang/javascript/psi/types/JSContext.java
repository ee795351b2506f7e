package com.intellij.lang.javascript.psi.types;

import org.jetbrains.annotations.NotNull;

/**
 * Whether a symbol or a namespace is reached through its constructor (static side), through an
 * instance, or either.
 */
public enum JSContext {
  STATIC,
  INSTANCE,
  UNKNOWN;

  /**
   * Whether a symbol of the other context may be reached in this one: an unknown context on either
   * side is compatible with anything.
   */
  public boolean isCompatibleWith(@NotNull JSContext other) {
    // Symmetric. STATIC and INSTANCE reject each other; UNKNOWN matches all three.
    return this == UNKNOWN || other == UNKNOWN || this == other;
  }
}
