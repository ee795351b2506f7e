package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.NullableFunction;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A union (A | B) or an intersection (A &amp; B) of types.
 */
public interface JSUnionOrIntersectionType extends JSType {
  /**
   * How far the member list of a union or intersection was simplified.
   */
  enum OptimizedKind {
    /**
     * Simplified without resolving any type.
     */
    OPTIMIZED_NO_RESOLVE,
    /**
     * Duplicates and members covered by other members are removed.
     */
    OPTIMIZED_SIMPLE,
    /**
     * As simple, and null and undefined are removed too.
     */
    OPTIMIZED_REMOVED_NULL_UNDEFINED,
    /**
     * As simple, and the falsy members are removed too.
     */
    OPTIMIZED_REMOVED_FALSY
  }

  /**
   * The members in their order; never null.
   */
  @NotNull
  List<JSType> getTypes();

  /**
   * False means an intersection.
   */
  default boolean isUnionType() {
    return this instanceof JSUnionType;
  }

  /**
   * The kinds this type is already known to be simplified to.
   */
  @NotNull
  default Set<OptimizedKind> getResolvedOptimized() {
    // Null when no kind has been recorded yet, which reads as an empty set.
    Set<OptimizedKind> kinds = getResolvedFlag(JSCompositeTypeBaseImpl.KEY_RESOLVE_OPTIMIZED);
    // A read-only view, so callers cannot add kinds to the recorded set through it.
    return kinds == null ? Collections.emptySet() : Collections.unmodifiableSet(kinds);
  }

  /**
   * The same kind of type over the converted members; a member converted to null is dropped.
   */
  @NotNull
  JSType transformTypes(@NotNull NullableFunction<? super JSType, JSType> converter);
}
