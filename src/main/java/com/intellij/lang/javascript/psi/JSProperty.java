/*
 * A named, typed property that contributes implicit elements. Its value can be read as a plain
 * expression, or through dedicated getters as a function, object literal or literal initializer.
 * canBeLocallyEvaluated reports whether the value can be worked out in place.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.Nullable;

public interface JSProperty extends JSQualifiedNamedElement, JSTypeOwner, JSImplicitElementProvider {
  JSProperty[] EMPTY_ARRAY = new JSProperty[0];
  /**
   * Returns the shared EMPTY_ARRAY when the count is zero, and a new array otherwise.
   */
  ArrayFactory<JSProperty> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSProperty[count];

  @Nullable
  JSExpression getValue();

  boolean isGetProperty();

  boolean isSetProperty();

  @Nullable
  PsiPolyVariantReference getPropertyNameReference();

  @Nullable
  String getInitializerReference();

  @Nullable
  JSFunctionExpression tryGetFunctionInitializer();

  @Nullable
  JSObjectLiteralExpression getObjectLiteralExpressionInitializer();

  @Nullable
  JSLiteralExpression getLiteralExpressionInitializer();

  boolean canBeLocallyEvaluated();

  @Nullable
  default JSInitializerOwner getDestructuringElement() {
    // By default there is no destructuring element.
    return null;
  }
}
