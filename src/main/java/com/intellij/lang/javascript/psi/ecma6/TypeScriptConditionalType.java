package com.intellij.lang.javascript.psi.ecma6;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A conditional type, A extends B ? C : D; its infer types belong to the condition.
 */
public interface TypeScriptConditionalType extends TypeScriptType, TypeScriptTypeParameterProvider {
  /**
   * The type that is checked: A of A extends B ? C : D.
   */
  @Nullable
  TypeScriptType getTestType();

  /**
   * The infer types of the condition, which the true branch may use.
   */
  @NotNull
  List<TypeScriptInferType> getInferTypes();
}
