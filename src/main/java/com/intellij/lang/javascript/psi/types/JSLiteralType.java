package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * A type of exactly one value (a literal such as "a", 1, true or a unique symbol). A widening literal
 * becomes its primitive type when a mutable variable is inferred from it.
 */
public interface JSLiteralType extends JSTypeWithWidening<JSLiteralType> {
  /**
   * The primitive type the literal belongs to, e.g. number for 1.
   */
  @NotNull
  JSType asPrimitiveType();

  /**
   * A literal widens to its primitive type.
   */
  @NotNull
  @Override
  default JSType widen(boolean allowResolve) {
    // allowResolve is not needed here, since the primitive is known without resolving; e.g. 1
    // widens to number.
    return asPrimitiveType();
  }
}
