package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a function: parameters, return type and the types of this and new.
 */
public interface JSFunctionType extends JSType {
  @NotNull
  List<JSParameterTypeDecorator> getParameters();

  @Nullable
  JSType getReturnType();

  @Nullable
  JSType getThisType();

  @Nullable
  JSType getNewType();

  boolean hasGenericArguments();

  @NotNull
  JSFunctionType copyWithReturnType(@NotNull JSType newReturnType);

  /**
   * The function the type is built from, if it is built from one.
   */
  @Nullable
  default JSFunctionItem getSourceFunctionItem() {
    final PsiElement element = getSourceElement();
    // Null when there is no source element or when it is not a function; instanceof handles both
    // cases.
    return element instanceof JSFunctionItem ? (JSFunctionItem)element : null;
  }
}
