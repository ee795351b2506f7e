package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * A type that may widen to a more general type (e.g. an enum member to its enum's base type) when a
 * variable is inferred from it.
 */
public interface JSTypeWithWidening<T extends JSType> extends JSType {
  /**
   * Whether this type may widen when a variable is inferred from it.
   */
  boolean allowWidening();

  /**
   * A copy of this type carrying the given widening flag.
   */
  @NotNull
  T copyWithAllowWidening(boolean allowWidening);

  /**
   * The widened type; without resolve the widening may be left to a wrapper type.
   */
  @NotNull
  JSType widen(boolean allowResolve);
}
