package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference to a generic parameter, replaced by its value when the type is substituted.
 */
public interface JSGenericParameterType extends JSType {
  /**
   * The id under which a substitutor holds this parameter's value.
   */
  @NotNull
  JSTypeSubstitutor.JSTypeGenericId getGenericId();

  /**
   * The type the parameter is constrained to (T extends Constraint), if any.
   */
  @Nullable
  JSType getConstraintType();
}
