/*
 * Gives elements an optional initializer, and the default helpers decide from getInitializer
 * whether one exists.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.Nullable;

/**
 * A named element that may have an initializer.
 */
public interface JSInitializerOwner extends JSTypeOwner {
  JSInitializerOwner[] EMPTY_ARRAY = new JSInitializerOwner[0];
  /**
   * Returns the shared EMPTY_ARRAY for a count of zero and allocates a new array for any other
   * count.
   */
  ArrayFactory<JSInitializerOwner> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSInitializerOwner[count];

  @Nullable
  JSExpression getInitializer();

  default boolean hasInitializer() {
    return getInitializer() != null;
  }

  @Nullable
  JSExpression getInitializerOrStub();

  @Nullable
  default String getInitializerReference() {
    return null;
  }

  /**
   * By default, having an own initializer is the same as having any initializer.
   */
  default boolean hasOwnInitializer() {
    return hasInitializer();
  }
}
