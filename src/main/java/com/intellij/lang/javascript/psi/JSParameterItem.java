/*
 * The simple and inferred types are read through getTypeDecorator, so an implementation only has
 * to supply the decorator. By default there is no attribute list.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameters of functions and generics as the type evaluation sees them.
 */
public interface JSParameterItem {
  /**
   * A shared empty array for items with no parameters.
   */
  JSParameterItem[] EMPTY_ARRAY = new JSParameterItem[0];

  @Nullable
  String getName();

  boolean isOptional();

  boolean isRest();

  @NotNull
  JSParameterTypeDecorator getTypeDecorator();

  @Nullable
  default JSType getSimpleType() {
    return getTypeDecorator().getSimpleType();
  }

  @Nullable
  default JSType getInferredType() {
    return getTypeDecorator().getInferredType();
  }

  @Nullable
  default JSAttributeList getAttributeList() {
    return null;
  }
}
