// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

/**
 * A lazy value whose computation runs at most once even when several threads ask for it.
 */
public abstract class AtomicNotNullLazyValue<T> extends NotNullLazyValue<T> {
  private volatile T myValue;

  @NotNull
  @Override
  public T getValue() {
    T value = myValue;
    if (value != null) return value;
    synchronized (this) {
      value = myValue;
      if (value == null) {
        value = compute();
        myValue = value;
      }
    }
    return value;
  }

  @NotNull
  public static <T> AtomicNotNullLazyValue<T> createValue(@NotNull NotNullFactory<? extends T> value) {
    return new AtomicNotNullLazyValue<T>() {
      @NotNull
      @Override
      protected T compute() {
        return value.create();
      }
    };
  }
}
