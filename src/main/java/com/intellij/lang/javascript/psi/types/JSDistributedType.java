package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * A type that is distributed over the members of a union it is applied to (conditional and mapped
 * types over a naked type parameter).
 */
public interface JSDistributedType extends JSType {
  /**
   * The union of the type applied to each union member, or this type when there is nothing to
   * distribute.
   */
  @NotNull
  JSType distributeType();
}
