/*
 * Tracks how many type substitutions have been tried and which resolved types were entered, so
 * that recursive type substitution can be stopped. Callers ask `add` before substituting a type.
 * `add` first enforces an overall cap of 50 calls. It then records the type's resolved id: a type
 * without generic arguments may be entered only once, while one with arguments may be entered a
 * few times.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.resolve.JSEvaluatorComplexityTracker;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.StackOverflowPreventedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public final class RecursionCounter {
  private static final int MAX_SUBSTITUTION_LIMIT = 50;
  private static final int MAX_GENERIC_TYPES_LIMIT = 5;
  private int myCounter = 0;
  private final @NotNull Set<JSResolvedTypeId> myRawVisited = new HashSet<>();
  private final @NotNull Map<JSResolvedTypeId, AtomicInteger> myGenericVisited = new HashMap<>();

  private static final Logger LOG = Logger.getInstance(RecursionCounter.class);

  public RecursionCounter() {
  }

  /**
   * The raw set is copied, but the map copy holds the same AtomicInteger objects, so generic
   * counts raised through either instance show in both.
   */
  public RecursionCounter(@NotNull RecursionCounter old) {
    myCounter = old.myCounter;
    myRawVisited.addAll(old.myRawVisited);
    myGenericVisited.putAll(old.myGenericVisited);
  }

  public boolean isVisited(@NotNull JSResolvedTypeId id) {
    return myRawVisited.contains(id);
  }

  /**
   * Returns true if substitution may go on. Once 50 calls have been counted, it logs an error and
   * returns false without counting further. A repeated type instead returns false, or throws when
   * prevention assertions are enabled.
   */
  public boolean add(@NotNull JSType originalType, @NotNull List<JSType> genericArguments) {
    if (!checkLimit()) {
      LOG.error("Possibly infinite type substitution " + originalType.getTypeText());
      return false;
    }

    if (!addInternal(originalType, genericArguments)) {
      if (JSEvaluatorComplexityTracker.isAssertOnPrevention()) {
        throw new StackOverflowPreventedException("Infinite type substitution " + originalType.getTypeText());
      }
      return false;
    }
    return true;
  }

  private boolean addInternal(@NotNull JSType originalType, @NotNull List<JSType> genericArguments) {
    // Counted before the visited check, so rejected repeats also use up the overall limit.
    myCounter++;

    final JSResolvedTypeId id = originalType.getResolvedTypeId();
    if (genericArguments.isEmpty()) {
      return myRawVisited.add(id);
    }
    final var genericsCounter = myGenericVisited.computeIfAbsent(id, (__) -> new AtomicInteger());
    // The counter is incremented before the comparison with 5: the first four entries with
    // arguments for one id succeed and the fifth fails.
    return genericsCounter.incrementAndGet() < MAX_GENERIC_TYPES_LIMIT;
  }

  private boolean checkLimit() {
    return myCounter < MAX_SUBSTITUTION_LIMIT;
  }

  /**
   * Only raw, non-generic visits count, so a counter holding only generic entries reports empty.
   */
  public boolean isEmpty() {
    return myRawVisited.isEmpty();
  }
}
