// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

@FunctionalInterface
public interface CachedValueProvider<T> {
  @Nullable
  Result<T> compute();

  /**
   * A computed value and what it depends on: modification trackers, PSI elements (their files'
   * changes), or {@link PsiModificationTracker#MODIFICATION_COUNT} for any PSI change.
   */
  class Result<T> {
    private final T myValue;
    private final Object[] myDependencyItems;

    public Result(@Nullable T value, @NotNull Object... dependencyItems) {
      myValue = value;
      myDependencyItems = dependencyItems;
    }

    public T getValue() {
      return myValue;
    }

    @NotNull
    public Object[] getDependencyItems() {
      return myDependencyItems;
    }

    @NotNull
    public static <T> Result<T> create(@Nullable T value, @NotNull Object... dependencies) {
      return new Result<>(value, dependencies);
    }

    @NotNull
    public static <T> Result<T> create(@Nullable T value, @NotNull Collection<?> dependencies) {
      return new Result<>(value, dependencies.toArray());
    }
  }
}
