/*
 * Carries the state threaded through type substitution: a recursion counter plus the list of
 * generic types in effect. add records a type together with the current generics, while isVisited
 * looks a type up by its resolved type id alone. Results may be cached only when no generics are
 * set, and null results only when the counter is empty. withGenerics shares the same counter
 * instance, whereas substituteNested substitutes under a new RecursionCounter built from the
 * current one and with no generics.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.RecursionCounter;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeSubstitutionContextImpl implements JSTypeSubstitutionContext {
  @NotNull
  private final RecursionCounter myCounter;

  @NotNull
  private final List<JSType> myGenerics;

  @Override
  public @NotNull List<JSType> getGenerics() {
    return myGenerics;
  }

  /**
   * A root context starts with its own new counter and an empty generics list, so canCache holds
   * for it.
   */
  public JSTypeSubstitutionContextImpl() {
    myCounter = new RecursionCounter();
    myGenerics = ContainerUtil.emptyList();
  }

  public JSTypeSubstitutionContextImpl(@NotNull RecursionCounter newContext,
                                       @NotNull List<JSType> generics) {
    myCounter = newContext;
    myGenerics = generics;
  }

  @Override
  public boolean add(@NotNull JSType type) {
    return myCounter.add(type, myGenerics);
  }

  @Override
  public boolean isVisited(@NotNull JSType type) {
    return myCounter.isVisited(type.getResolvedTypeId());
  }

  @Override
  public boolean canCache() {
    return myGenerics.isEmpty();
  }

  @Override
  public boolean canCacheNull() {
    return myCounter.isEmpty();
  }

  public @NotNull RecursionCounter getCounter() {
    return myCounter;
  }

  @Override
  public @NotNull JSTypeSubstitutionContext withGenerics(@NotNull List<JSType> generics) {
    // The counter object is passed along, not rebuilt, so types added through the returned context
    // are seen by this one too.
    return new JSTypeSubstitutionContextImpl(getCounter(), generics);
  }

  /**
   * Substitutes the given type in a context with a nested copy of the recursion counter and no generics.
   */
  @Override
  @Nullable
  public JSType substituteNested(@NotNull JSType originalType) {
    return originalType.substitute(
      new JSTypeSubstitutionContextImpl(
        new RecursionCounter(getCounter()), 
        ContainerUtil.emptyList()));
  }
}
