package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * One step of flow typing: what the code between the declaration and a reference does to the type
 * of the referenced variable (an assignment, a type guard, a merge of branches...). Steps are
 * chained from the declaration to the reference.
 */
public interface JSTypeOperation {
  /**
   * The type after this step, given the type before the whole chain.
   */
  @NotNull
  JSType apply(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type);

  /**
   * The nullability marks (null, not null, undefined...) the chain up to this step implies.
   */
  @NotNull
  Set<JSDecoratedType.TypeDecoration> inferTypeDecorators(@NotNull JSInferDecoratorsContext context);

  @NotNull
  default String getName() {
    return getClass().getSimpleName();
  }
}
