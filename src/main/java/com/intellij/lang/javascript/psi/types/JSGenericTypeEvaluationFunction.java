package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the generic arguments known at a call to a type taken from the called declaration (a
 * parameter or the return type).
 */
@FunctionalInterface
public interface JSGenericTypeEvaluationFunction {
  /**
   * Leaves every type as it is.
   */
  JSGenericTypeEvaluationFunction SELF = type -> type;

  /**
   * May take and give null; SELF returns null for null.
   */
  @Nullable
  JSType evaluate(@Nullable JSType type);
}
