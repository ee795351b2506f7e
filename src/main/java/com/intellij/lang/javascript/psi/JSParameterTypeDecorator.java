package com.intellij.lang.javascript.psi;

import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a parameter with what the declaration says about it.
 */
public interface JSParameterTypeDecorator {
  @Nullable
  String getName();

  @Nullable
  JSType getSimpleType();

  @Nullable
  JSType getInferredType();

  boolean isOptional();

  boolean isRest();

  boolean isExplicitlyDeclared();

  int resolvedHashCode();

  /**
   * childTransform is applied to the parameter's types to build the new decorator.
   */
  @NotNull
  JSParameterTypeDecorator copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform);
}
