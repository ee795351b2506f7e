package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * The identity of a type after it is resolved; values cached per type hang on it.
 */
public interface JSResolvedTypeId {
  /**
   * Null when the id is tied to no type.
   */
  @Nullable
  JSType getOwnerType();
}
