// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value computed on first request and kept afterwards, null included.
 */
public abstract class NullableLazyValue<T> {
  private boolean myComputed;
  private T myValue;

  @Nullable
  protected abstract T compute();

  @Nullable
  public T getValue() {
    if (!myComputed) {
      myValue = compute();
      myComputed = true;
    }
    return myValue;
  }

  @NotNull
  public static <T> NullableLazyValue<T> createValue(@NotNull Factory<? extends T> value) {
    return new NullableLazyValue<T>() {
      @Nullable
      @Override
      protected T compute() {
        return value.create();
      }
    };
  }
}
