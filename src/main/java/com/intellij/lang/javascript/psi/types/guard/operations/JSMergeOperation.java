/*
 * Combines several type operations, as where branches join, into one whose applied type is the
 * subtype-reduced union of what each operation yields. The factory avoids a merge node when it
 * can: no operations give the fallback, one gives itself, and two that sit on the same node under
 * decorator wrappers collapse to that node with their shared decorations, while a conditional
 * paired with its inverse yields the condition's previous operation. Decorator inference folds
 * each operation's set in order through mergeDecorators, which widens definite null or undefined
 * markers into their possibly forms.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSMergeOperation extends JSCompositeOperation {

  @NotNull
  private final Collection<JSTypeOperation> myOperations;

  /**
   * Only two-element collections are simplified further; three or more always become a merge node.
   */
  @NotNull
  public static JSTypeOperation create(@NotNull Collection<JSTypeOperation> operations, JSTypeOperation whenEmpty) {
    if (operations.isEmpty()) {
      return whenEmpty;
    }
    final int size = operations.size();
    if (size == 1) {
      return operations.iterator().next();
    }
    if (size == 2) {
      Iterator<JSTypeOperation> iterator = operations.iterator();
      return mergeOperations(operations, iterator.next(), iterator.next());
    }
    return new JSMergeOperation(operations);
  }

  @NotNull
  private static JSTypeOperation mergeOperations(@NotNull Collection<JSTypeOperation> collection,
                                                 @NotNull JSTypeOperation first,
                                                 @NotNull JSTypeOperation second) {
    Set<JSDecoratedType.TypeDecoration> firstDecorators = Collections.emptySet(), secondDecorators = Collections.emptySet();
    boolean areDecoratorsPresents = false;
    if (first instanceof JSDecoratorsOperation) {
      areDecoratorsPresents = true;
      firstDecorators = ((JSDecoratorsOperation)first).getDecorators();
      first = ((JSDecoratorsOperation)first).getPrev();
    }
    if (second instanceof JSDecoratorsOperation) {
      areDecoratorsPresents = true;
      secondDecorators = ((JSDecoratorsOperation)second).getDecorators();
      second = ((JSDecoratorsOperation)second).getPrev();
    }
    // Identity comparison after unwrapping: for example first decorated with {INFERRED_NULL,
    // INFERRED_UNDEFINED} and second with {INFERRED_NULL} on the same node give that node with
    // {INFERRED_NULL}; an unwrapped side has an empty set, so the intersection and the result
    // carry no decorations.
    if (first == second) {
      if (!areDecoratorsPresents) {
        return first;
      }
      Collection<JSDecoratedType.TypeDecoration> decorators =
        !secondDecorators.isEmpty() && !firstDecorators.isEmpty() ? ContainerUtil.intersection(firstDecorators, secondDecorators) : Collections.emptySet();
      EnumSet<JSDecoratedType.TypeDecoration> resultDecorators =
        decorators.isEmpty() ? EnumSet.noneOf(JSDecoratedType.TypeDecoration.class) : EnumSet.copyOf(decorators);
      return JSDecoratorsOperation.create(first, resultDecorators);
    }
    // A condition and its negation over the same previous node cancel out, leaving that previous
    // node.
    if (first instanceof JSConditionalTypeOperation && ((JSConditionalTypeOperation)first).isInverse(second)) {
      return ((JSConditionalTypeOperation)first).mergeCondition();
    }
    return new JSMergeOperation(collection);
  }

  private JSMergeOperation(@NotNull Collection<JSTypeOperation> operations) {
    super();
    myOperations = operations;
  }

  @Override
  @NotNull
  public Collection<JSTypeOperation> getOperations() {
    return myOperations;
  }

  @Override
  @NotNull
  protected JSType applyWithoutCache(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    final List<JSType> types = getTypeFromOperations(context, myOperations, type);
    if (types.size() == 1) {
      // A single result is returned as is unless auto-array typing is on, where evolving array
      // types still need processing.
      return context.isAutoArrayType()? JSUnionOperation.processEvolvingArrays(context, types) : types.get(0);
    }
    // Evolving arrays are processed first, then subtype reduction drops members subsumed by others
    // relative to the context reference.
    return TypeScriptTypeRelations.subtypeReduction(JSUnionOperation.processEvolvingArrays(context, types), context.getContextReference());
  }

  @Override
  @NotNull
  protected Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context) {
    // The fold starts from the first operation's set rather than empty, so each branch must agree;
    // with no operations the result is empty.
    Set<JSDecoratedType.TypeDecoration> decorators = Collections.emptySet();
    boolean isFirst = true;
    for (JSTypeOperation operation : getOperations()) {
      Set<JSDecoratedType.TypeDecoration> newDecorators = operation.inferTypeDecorators(context);
      if (isFirst) {
        decorators = newDecorators;
        isFirst = false;
      }
      else {
        decorators = mergeDecorators(decorators, newDecorators);
      }
    }
    return decorators;
  }

  @NotNull
  private static Set<JSDecoratedType.TypeDecoration> mergeDecorators(@NotNull Set<JSDecoratedType.TypeDecoration> old, @NotNull Set<JSDecoratedType.TypeDecoration> newDecorators) {
    if (old.isEmpty() && newDecorators.isEmpty()) return Collections.emptySet();

    // The combined possibly-null-or-undefined marker on either side dominates everything else.
    if (old.contains(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED) || newDecorators.contains(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED)) {
      return EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED);
    }

    EnumSet<JSDecoratedType.TypeDecoration> result = EnumSet.noneOf(JSDecoratedType.TypeDecoration.class);
    // Decorations common to both sides win whenever any exist, e.g. {INFERRED_NULL} and
    // {INFERRED_NULL, INFERRED_UNDEFINED} give {INFERRED_NULL}.
    for (JSDecoratedType.TypeDecoration d : old) if (newDecorators.contains(d)) result.add(d);
    if (!result.isEmpty()) return result;

    // If old is empty, notEmpty is the new set and toCompare the empty old one; otherwise they are
    // old and new respectively.
    Set<JSDecoratedType.TypeDecoration> notEmpty = old.isEmpty() ? newDecorators : old;
    Set<JSDecoratedType.TypeDecoration> toCompare = old.isEmpty() ? old : newDecorators;

    // A marker present on one branch only becomes uncertain, e.g. INFERRED_NULL against an empty
    // set widens to INFERRED_POSSIBLY_NULL.
    notEmpty = reMapToPossibly(notEmpty);
    toCompare = reMapToPossibly(toCompare);

    if (notEmpty.contains(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED) || toCompare.contains(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED)) {
      return EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED);
    }
    // Example: {INFERRED_NULL} and {INFERRED_UNDEFINED} share nothing, widen to possibly-null and
    // possibly-undefined, and combine into INFERRED_POSSIBLY_NULL_OR_UNDEFINED.
    if (notEmpty.contains(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL)) {
      return toCompare.contains(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_UNDEFINED) ? EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED) : EnumSet
        .of(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL);
    }

    if (notEmpty.contains(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_UNDEFINED)) {
      return toCompare.contains(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL) ? EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED) : EnumSet
        .of(JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_UNDEFINED);
    }

    // Reached when, after widening, notEmpty has no null or undefined marker and neither side
    // holds the combined one.
    return EnumSet.noneOf(JSDecoratedType.TypeDecoration.class);
  }

  @NotNull
  private static EnumSet<JSDecoratedType.TypeDecoration> reMapToPossibly(Set<JSDecoratedType.TypeDecoration> notEmpty) {
    // EnumSet.copyOf rejects an empty collection, hence the separate empty case.
    List<JSDecoratedType.TypeDecoration> result = ContainerUtil.mapNotNull(notEmpty, (el) -> simpleReMapToPossibly(el));
    return result.isEmpty()? EnumSet.noneOf(JSDecoratedType.TypeDecoration.class) : EnumSet.copyOf(result);
  }

  @Nullable
  private static JSDecoratedType.TypeDecoration simpleReMapToPossibly(@NotNull JSDecoratedType.TypeDecoration el) {
    // Definite markers map to their possibly forms and possibly forms stay; any other decoration
    // maps to null and is filtered out by mapNotNull.
    if (el == JSDecoratedType.TypeDecoration.INFERRED_NULL) {
      return JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL;
    }
    else if (el == JSDecoratedType.TypeDecoration.INFERRED_UNDEFINED) {
      return JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_UNDEFINED;
    }
    else if (el == JSDecoratedType.TypeDecoration.INFERRED_NULL_OR_UNDEFINED) {
      return JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED;
    } else if (el == JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL || el == JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_UNDEFINED || el == JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED) {
      return el;
    }
    return null;
  }
}
