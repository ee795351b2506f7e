/*
 * Combines several type operations into one whose result is the union of the types each operation
 * gives for the same input type. The static factories collapse trivial cases (empty input, one
 * operation, identical or no-op operands) and flatten nested unions. Because the private
 * constructor is reached only from the collection factory after the empty and one-element checks,
 * every built union holds at least two operations. Applying it gathers each operation's type, then
 * either merges evolving arrays or joins the types into one union. Decoration inference keeps only
 * the decorations that all operations agree on.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents a union operation over multiple type operations
 */
public final class JSUnionOperation extends JSCompositeOperation {

  /**
   * Applied in iteration order; this is either a fixed two-element list or an insertion-ordered
   * set produced by flattening.
   */
  private final @NotNull Collection<JSTypeOperation> myOperations;
  /**
   * When true and the context allows auto array types, results are routed through evolving-array
   * merging instead of a plain union.
   */
  private final boolean myProcessEvolvingArrays;

  /**
   * Returns whenEmpty for an empty collection and the sole element for a one-element collection,
   * so no single-member union is ever created.
   */
  public static @NotNull JSTypeOperation create(@NotNull Collection<JSTypeOperation>  operations,
                                                JSTypeOperation whenEmpty,
                                                boolean processEvolvingArrays) {
    if (operations.isEmpty()) {
      return whenEmpty;
    }
    return operations.size() == 1 ? operations.iterator().next() : new JSUnionOperation(operations, processEvolvingArrays);
  }

  /**
   * Same-instance operands and the no-op operation short-circuit, so combining an operation with
   * itself or with nothing returns the other operand unchanged.
   */
  public static @NotNull JSTypeOperation create(@NotNull JSTypeOperation left,
                                               @NotNull JSTypeOperation right,
                                               boolean processEvolvingArrays) {
    if (left == right) {
      return left;
    }
    if (left == JSEmptyOperation.NO_OPERATION) {
      return right;
    }
    if (right == JSEmptyOperation.NO_OPERATION) {
      return left;
    }
    Collection<JSTypeOperation> resultTypes;
    // Without nested unions a fixed pair is enough. Otherwise unions are flattened into a
    // LinkedHashSet, which keeps order and drops repeats: for example, (A|B) combined with B gives
    // {A, B}.
    if (!(left instanceof JSUnionOperation) && !(right instanceof JSUnionOperation)) {
      resultTypes = ContainerUtil.immutableList(left, right);
    }
    else {
      resultTypes = new LinkedHashSet<>();
      addFlat(resultTypes, left, JSUnionOperation.class);
      addFlat(resultTypes, right, JSUnionOperation.class);
    }
    // If duplicates shrink the flattened set to one element, that operation is returned itself
    // rather than wrapped.
    return create(resultTypes, JSDeclaredTypeOperation.DECLARED_TYPE, processEvolvingArrays);
  }

  private JSUnionOperation(@NotNull Collection<JSTypeOperation> operations, boolean processEvolvingArrays) {
    myOperations = operations;
    myProcessEvolvingArrays = processEvolvingArrays;
  }

  @Override
  protected @NotNull JSType applyWithoutCache(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    List<JSType> types = getTypeFromOperations(context, myOperations, type);
    // Both the flag and the context must allow it; otherwise evolving arrays are treated like any
    // other type.
    if (myProcessEvolvingArrays && context.isAutoArrayType()) {
      return processEvolvingArrays(context, types);
    }
    // A single resulting type is returned as is, without building a union.
    return types.size() == 1
           ? types.get(0)
           : JSTypeGuardUtil.getUnionType(types, context.getDefaultTypeSource());
  }

  @Override
  public @NotNull Collection<JSTypeOperation> getOperations() {
    return myOperations;
  }

  /**
   * If every type is an evolving array, they merge into one evolving array. If only some are, each
   * is finalized first, so evolving and fixed arrays are not mixed in the union. For example,
   * evolving arrays of number and of string become one evolving array of number|string.
   */
  public static @NotNull JSType processEvolvingArrays(@NotNull JSApplyTypeOperationContext context, @NotNull List<JSType> types) {
    if (context.isAutoArrayType()) {
      boolean allEvolving = true;
      boolean hasEvolving = false;
      for (JSType type : types) {
        boolean isEvolving = context.isEvolvingArrayType(type);
        allEvolving &= isEvolving;
        hasEvolving |= isEvolving;
      }
      if (allEvolving) {
        return mergeEvolvingArrays(context, types, context.getDefaultTypeSource());
      }
      else if (hasEvolving) {
        types = ContainerUtil.map(types, el -> context.finalizeEvolvingArrayType(el));
      }
    }
    return JSTypeGuardUtil.getUnionType(types, context.getDefaultTypeSource());
  }

  /**
   * Entries that are not JSArrayType contribute no element type; the element types that remain are
   * unioned and wrapped back into an evolving array.
   */
  private static JSType mergeEvolvingArrays(@NotNull JSApplyTypeOperationContext context,
                                            @NotNull Collection<JSType> types,
                                            @NotNull JSTypeSource source) {
    List<JSType> nestedTypes = ContainerUtil.mapNotNull(types,
                                                        t -> t instanceof JSArrayType
                                                             ? ((JSArrayType)t).getType()
                                                             : null);
    JSType unionType = JSTypeGuardUtil.getUnionType(nestedTypes, source);
    return context.getEvolvingArrayType(unionType);
  }

  /**
   * The running set is intersected across operations, with an early empty result once any
   * operation yields none or the intersection becomes empty. The emptiness check must come before
   * EnumSet.copyOf, which throws on an empty collection that is not an EnumSet.
   */
  @Override
  protected @NotNull Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context) {
    EnumSet<JSDecoratedType.TypeDecoration> decorators = null;
    for (JSTypeOperation operation : getOperations()) {
      Set<JSDecoratedType.TypeDecoration> next = operation.inferTypeDecorators(context);
      if (next.isEmpty()) {
        return Collections.emptySet();
      }
      EnumSet<JSDecoratedType.TypeDecoration> toAdd = next instanceof EnumSet
                              ? (EnumSet<JSDecoratedType.TypeDecoration>)next
                              : EnumSet.copyOf(next);
      if (decorators == null) {
        decorators = toAdd;
      }
      else {
        decorators = ContainerUtil.intersection(decorators, toAdd);
      }
      if (decorators.isEmpty()) {
        return Collections.emptySet();
      }
    }
    // The running set stays null only when there are no operations.
    return decorators != null ? decorators : Collections.emptySet();
  }
}
