package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.types.JSDecoratedType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the decorations inferred for each operation during one inference, so operations shared
 * by several chains are inferred once.
 */
public interface JSInferDecoratorsContext {
  /**
   * Null when the operation has not been inferred yet in this context.
   */
  @Nullable
  Set<JSDecoratedType.TypeDecoration> getCachedValue(@NotNull JSTypeOperation operation);

  /**
   * Stores the result so the next request for the same operation reuses it instead of inferring
   * again.
   */
  void putCachedValue(@NotNull JSTypeOperation operation, @NotNull Set<JSDecoratedType.TypeDecoration> decorations);
}
