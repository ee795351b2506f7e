package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSType;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptFunction extends JSFunction, TypeScriptTypeParameterListOwner, JSOptionalOwner {
  /**
   * Shared empty array; return it instead of allocating a new empty one.
   */
  TypeScriptFunction[] EMPTY = new TypeScriptFunction[0];

  @Nullable
  JSType getExplicitThisType();

  /**
   * Whether the function is an overload: a signature without body before the implementation.
   * Functions that cannot be overloaded, such as methods of object literals, never are.
   */
  default boolean isOverloadDeclaration() {
    return false;
  }

  /**
   * Whether the function is the implementation that its overloads stand before.
   */
  default boolean isOverloadImplementation() {
    return false;
  }

  /**
   * Derived from getOverloadDeclarations; override that method, not this one, so the two always
   * agree.
   */
  default boolean hasOverloadDeclarations() {
    return !getOverloadDeclarations().isEmpty();
  }

  /**
   * The overload or implementation that follows this function, if it is an overload.
   */
  @Nullable
  default TypeScriptFunction getNextOverloadOrImplementation() {
    return null;
  }

  /**
   * The overloads declared before the implementation of the function, in order.
   */
  @NotNull
  default List<TypeScriptFunction> getOverloadDeclarations() {
    // Default for functions that cannot be overloaded; the list is immutable, so callers must not
    // add to it.
    return Collections.emptyList();
  }
}
