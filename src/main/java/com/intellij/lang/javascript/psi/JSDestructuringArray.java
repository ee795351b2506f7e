/*
 * Declares an array destructuring pattern and joins its elements and optional rest element into
 * one array.
 */
package com.intellij.lang.javascript.psi;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSDestructuringArray extends JSDestructuringContainer, JSExpression {
  @NotNull
  JSInitializerOwner[] getElements();

  @Nullable
  JSDestructuringArrayRestElement getRestElement();

  @NotNull
  default JSElement[] getElementsWithRest() {
    final JSInitializerOwner[] elements = getElements();
    final JSDestructuringArrayRestElement rest = getRestElement();
    // Without a rest element the elements array is returned as it is.
    if (rest == null) return elements;
    // Copies into a JSElement array one slot longer; two elements plus a rest give length 3, with
    // the rest at index 2.
    final JSElement[] result = Arrays.copyOf(elements, elements.length + 1, JSElement[].class);
    result[elements.length] = rest;
    return result;
  }
}
