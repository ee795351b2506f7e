package com.intellij.lang.javascript.psi;

import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A transformation of types that runs over the whole hierarchy of a type.
 */
public interface JSRecursiveTypeTransformer extends Function<JSType, JSType> {
  /**
   * Gets both the type and the step that would transform it, so the result may come from that step
   * or replace it.
   */
  @NotNull
  JSType transformRecursive(@NotNull JSType appliedType, @NotNull Transformer method);

  /**
   * The step that transforms one type or copies it with its children transformed.
   */
  interface Transformer {
    @NotNull
    JSType transformTypeOrCopyWithTransformation(@NotNull Function<JSType, JSType> transformation);
  }
}
