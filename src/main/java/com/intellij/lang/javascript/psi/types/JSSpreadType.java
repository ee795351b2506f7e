package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a spread (...x) in a list of types: it stands for any number of values.
 */
public interface JSSpreadType extends JSType {
  /**
   * The type of each spread value, e.g. T for a spread of T[].
   */
  @NotNull
  JSType getComponentType();

  /**
   * The type of the spread expression itself, e.g. T[].
   */
  @NotNull
  JSType getInnerType();
}
