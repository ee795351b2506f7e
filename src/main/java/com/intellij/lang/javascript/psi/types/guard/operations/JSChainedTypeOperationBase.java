/*
 * Builds chains of type operations, where each operation refines the type produced by its
 * predecessor. Applying an operation runs the predecessor first and then feeds its output to
 * applyForPrevType. When predecessors are themselves chained, the chain is walked in a loop and
 * applied from the innermost operation outwards, so long chains do not nest calls. Decorator
 * inference delegates to the predecessor by default. Subclasses can combine their own decorators
 * with the predecessor's through mergeSimilarDecorators and overrideAndMergeDecorators.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class JSChainedTypeOperationBase extends JSCacheableTypeOperation {
  /**
   * The operation whose output this one refines. Following these links walks the whole chain.
   */
  private final @NotNull JSTypeOperation myPrev;

  public JSChainedTypeOperationBase(@NotNull JSTypeOperation prev) {
    myPrev = prev;
  }

  @Override
  protected @NotNull Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context) {
    return myPrev.inferTypeDecorators(context);
  }

  @Override
  protected final @NotNull JSType applyWithoutCache(final @NotNull JSApplyTypeOperationContext context, final @NotNull JSType type) {
    // Only a chained predecessor can start deep recursion. Any other predecessor is applied
    // directly through its own apply.
    if (myPrev instanceof JSChainedTypeOperationBase) {
      return applyForPrevWithOwnStack(context, type);
    } else {
      var prevType = myPrev.apply(context, type);
      return applyForPrevType(context, prevType);
    }
  }

  private @NotNull JSType applyForPrevWithOwnStack(final @NotNull JSApplyTypeOperationContext context, final @NotNull JSType type) {
    // avoids deep recursion: collects all chained predecessors, applies the first non-chained operation,
    // then applies the collected chained operations iteratively from the innermost outwards
    JSTypeOperation nextOp = myPrev;
    // Created lazily, but here it always gets filled because this method runs only when myPrev is
    // chained.
    List<JSChainedTypeOperationBase> heap = null;
    // Collects predecessors nearest first. Example: for C(B(A(X))) with X not chained, calling C
    // gives heap [B, A], applies X, runs A then B, and C runs last.
    while (nextOp instanceof JSChainedTypeOperationBase nextChained) {
      if (null == heap) {
        heap = new ArrayList<>();
      }
      heap.add(nextChained);
      nextOp = nextChained.myPrev;
    }
    JSType prevType = nextOp.apply(context, type);
    if (heap != null) {
      prevType = iterateForStack(context, heap, prevType);
    }
    return applyForPrevType(context, prevType);
  }

  private static @NotNull JSType iterateForStack(@NotNull JSApplyTypeOperationContext context,
                                                @NotNull List<JSChainedTypeOperationBase> stack,
                                                @NotNull JSType type) {
    // Walks the list backwards, so the innermost chained operation transforms the type first.
    for (int i = stack.size() - 1; i >= 0; i--) {
      final JSChainedTypeOperationBase cur = stack.get(i);
      // Calls applyForPrevType directly, so these intermediate results skip the apply caches of
      // the listed operations.
      type = cur.applyForPrevType(context, type);
    }
    return type;
  }

  protected abstract @NotNull JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType prevType);

  public final @NotNull JSTypeOperation getPrev() {
    return myPrev;
  }

  @Override
  public String toString() {
    final String name = getName();
    // Nested chains print recursively, for example C(B(A)).
    return name + "(" + myPrev.toString() + ")";
  }

  protected @NotNull Set<JSDecoratedType.TypeDecoration> mergeSimilarDecorators(@NotNull Set<JSDecoratedType.TypeDecoration> newDecorators,
                                                                                @NotNull Set<JSDecoratedType.TypeDecoration> oldDecorators) {
    // If either side is empty, the new decorators are returned unchanged.
    if (newDecorators.isEmpty() || oldDecorators.isEmpty()) return newDecorators;
    // If one side has a not-null kind and the other has a strict null or undefined kind, the old
    // decorators win.
    if (isAlwaysFalseCondition(newDecorators, oldDecorators)) return oldDecorators;

    return overrideAndMergeDecorators(newDecorators, oldDecorators);
  }

  private static boolean isAlwaysFalseCondition(@NotNull Set<JSDecoratedType.TypeDecoration> newDecorators,
                                                @NotNull Set<JSDecoratedType.TypeDecoration> oldDecorators) {
    // The new set is checked first. If it has a not-null kind, the old set's own not-null kinds
    // are not examined.
    if (hasNotNulls(newDecorators)) {
      return oldDecorators.stream().anyMatch(JSTypeGuardChecker.NULL_UNDEFINED_ALL_STRICT::contains);
    } else if (hasNotNulls(oldDecorators)) {
      return newDecorators.stream().anyMatch(JSTypeGuardChecker.NULL_UNDEFINED_ALL_STRICT::contains);
    }

    return false;
  }

  protected @NotNull Set<JSDecoratedType.TypeDecoration> overrideAndMergeDecorators(@NotNull Set<JSDecoratedType.TypeDecoration> newDecorators,
                                                                                    @NotNull Set<JSDecoratedType.TypeDecoration> oldDecorators) {
    if (newDecorators.isEmpty() || oldDecorators.isEmpty()) return newDecorators;

    // A new not-null kind removes the null and undefined kinds from the old set, and a new null
    // kind removes the not-null kinds. If the new set has both, only the first rule applies.
    if (hasNotNulls(newDecorators)) {
      oldDecorators = excludeDecorators(oldDecorators, false);
    }
    else if (hasNulls(newDecorators)) {
      oldDecorators = excludeDecorators(oldDecorators, true);
    }
    if (oldDecorators.isEmpty()) {
      // newDecorators is non-empty here, guaranteed by the check above, so EnumSet.copyOf cannot
      // fail on it.
      return newDecorators instanceof EnumSet<JSDecoratedType.TypeDecoration> set ? set : EnumSet.copyOf(newDecorators);
    }
    // Otherwise the filtered old decorators and the new ones are combined.
    return ContainerUtil.union(oldDecorators, newDecorators);
  }

  private static @NotNull Set<JSDecoratedType.TypeDecoration> excludeDecorators(final @NotNull Collection<JSDecoratedType.TypeDecoration> prevDecorators,
                                                                                boolean notNull) {
    // The flag names the kind that gets excluded: true drops not-null primitive kinds, false drops
    // null and undefined kinds.
    final Set<JSDecoratedType.TypeDecoration> toExcludeIfNew =
      notNull ? JSTypeGuardChecker.NOTNULL_UNDEFINED_PRIMITIVE : JSTypeGuardChecker.NULL_UNDEFINED_ALL;
    List<JSDecoratedType.TypeDecoration> filtered = ContainerUtil.filter(prevDecorators, td -> !toExcludeIfNew.contains(td));
    // EnumSet.copyOf rejects an empty non-EnumSet collection, so an empty filter result returns an
    // empty set instead.
    return filtered.isEmpty() ? Collections.emptySet() : EnumSet.copyOf(filtered);
  }
}
