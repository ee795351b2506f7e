/*
 * Caches the results of type operations in the context they are given. apply first checks for
 * cancellation, then looks up a cached type for this operation and input type, and only on a miss
 * runs the subclass's applyWithoutCache and stores the result. inferTypeDecorators caches its
 * result per operation in the same way. When the inferred decorators mix nullable and not-null
 * kinds, it drops all of them.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.openapi.progress.ProgressManager;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class JSCacheableTypeOperation implements JSTypeOperation {
  @Override
  public final @NotNull JSType apply(final @NotNull JSApplyTypeOperationContext context, final @NotNull JSType type) {
    // Lets a canceled computation stop here, before any cache lookup or work.
    ProgressManager.checkCanceled();
    final JSType cachedValue = context.getCachedResult(this, type);
    // A null from the cache means a miss, so the lookup depends on subclasses never producing null
    // results.
    if (cachedValue != null) return cachedValue;

    final JSType result = applyWithoutCache(context, type);
    context.putCacheResult(this, type, result);
    return result;
  }

  protected abstract @NotNull JSType applyWithoutCache(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type);

  @Override
  public final @NotNull Set<JSDecoratedType.TypeDecoration> inferTypeDecorators(@NotNull JSInferDecoratorsContext context) {
    final Set<JSDecoratedType.TypeDecoration> oldValue = context.getCachedValue(this);
    if (oldValue != null) return oldValue;

    Set<JSDecoratedType.TypeDecoration> newValue = inferTypeDecoratorsImpl(context);
    // Example: a set with one decorator from NULL_UNDEFINED_ALL and one from
    // NOTNULL_UNDEFINED_PRIMITIVE is contradictory. It becomes an empty set, and that empty set is
    // what gets cached.
    if (newValue.size() > 1 && hasNulls(newValue) && hasNotNulls(newValue)) {
      // remove all decorators for type like (' ! | ?)[]
      newValue = Collections.emptySet();
    }
    context.putCachedValue(this, newValue);
    return newValue;
  }

  protected abstract @NotNull Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context);

  @Override
  public String toString() {
    return getName();
  }

  /**
   * True if any decorator is in NULL_UNDEFINED_ALL.
   */
  protected static boolean hasNulls(@NotNull Set<JSDecoratedType.TypeDecoration> newDecorators) {
    return newDecorators.stream().anyMatch(JSTypeGuardChecker.NULL_UNDEFINED_ALL::contains);
  }

  /**
   * True if any decorator is in NOTNULL_UNDEFINED_PRIMITIVE.
   */
  protected static boolean hasNotNulls(@NotNull Set<JSDecoratedType.TypeDecoration> oldDecorators) {
    return oldDecorators.stream().anyMatch(JSTypeGuardChecker.NOTNULL_UNDEFINED_PRIMITIVE::contains);
  }
}
