/*
 * Attaches a set of type decorations to a previous type operation while leaving the type itself
 * unchanged. The factory collapses a decorator node placed on another into one node, returns the
 * previous node when the sets are equal, and drops an empty set over empty or declared-type
 * operations. Decorator inference takes what the previous chain yields and overrides and merges it
 * with this node's set.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType.TypeDecoration;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final public class JSDecoratorsOperation extends JSChainedTypeOperationBase {

  @NotNull
  private final Set<TypeDecoration> myDecorators;

  @NotNull
  public static JSTypeOperation create(@NotNull JSTypeOperation prev, @NotNull Set<TypeDecoration> decorators) {
    if (prev instanceof JSDecoratorsOperation) {
      Set<TypeDecoration> prevDecorators = ((JSDecoratorsOperation)prev).getDecorators();
      if (prevDecorators.equals(decorators)) {
        return prev;
      }
      // Stacked sets are unioned only when both are non-empty; otherwise the new set replaces the
      // old one, so an empty new set clears earlier decorations.
      decorators = !decorators.isEmpty() && !prevDecorators.isEmpty() ? ContainerUtil.union(decorators, prevDecorators) : decorators;
      prev = ((JSDecoratorsOperation)prev).getPrev();
    }
    return decorators.isEmpty() && (prev instanceof JSEmptyOperation || prev instanceof JSDeclaredTypeOperation) ? prev : new JSDecoratorsOperation(prev, decorators);
  }

  private JSDecoratorsOperation(@NotNull JSTypeOperation prev, @NotNull Set<TypeDecoration> decorators) {
    super(prev);
    myDecorators = decorators;
  }

  @NotNull
  public Set<TypeDecoration> getDecorators() {
    return myDecorators;
  }

  @Override
  @NotNull
  protected Set<TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context) {

    var prevDecorators = super.inferTypeDecoratorsImpl(context);
    return overrideAndMergeDecorators(myDecorators, prevDecorators);
  }

  @NotNull
  @Override
  protected JSType applyForPrevType(@NotNull final JSApplyTypeOperationContext context, @NotNull final JSType type) {
    // Decorations affect only inferred decorators; the applied type passes through unchanged.
    return type;
  }
}
