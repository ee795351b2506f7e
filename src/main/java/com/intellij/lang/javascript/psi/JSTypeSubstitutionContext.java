package com.intellij.lang.javascript.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of a substitution of types: generics on the way and types already visited.
 */
public interface JSTypeSubstitutionContext {
  @NotNull
  List<JSType> getGenerics();

  boolean add(@NotNull JSType type);

  boolean isVisited(@NotNull JSType type);

  boolean canCache();

  boolean canCacheNull();

  @NotNull
  JSTypeSubstitutionContext withGenerics(@NotNull List<JSType> generics);

  /**
   * Null is a valid result, as with JSType.substitute when it is given a context.
   */
  @Nullable
  JSType substituteNested(@NotNull JSType originalType);
}
