/*
 * Declares one property of an object destructuring pattern: the element it binds, renaming that
 * element, the rest flag and whether it is written as shorthand.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSDestructuringProperty extends JSElement, JSNamedElementBase, JSComputedPropertyNameOwner {
  JSDestructuringProperty[] EMPTY_ARRAY = new JSDestructuringProperty[0];
  /**
   * For a count of zero the shared EMPTY_ARRAY is returned, so no new zero-length array is made.
   */
  ArrayFactory<JSDestructuringProperty> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSDestructuringProperty[count];

  @Nullable
  JSInitializerOwner getDestructuringElement();

  /**
   * Renames the element this property binds and returns the property.
   */
  @NotNull
  JSDestructuringProperty setDestructuringElementName(@NotNull String newName);

  boolean isRest();

  /**
   * Shorthand is decided by type alone: true just for properties that also implement
   * JSDestructuringShorthandedProperty.
   */
  default boolean isShorthanded() {
    return this instanceof JSDestructuringShorthandedProperty;
  }
}
