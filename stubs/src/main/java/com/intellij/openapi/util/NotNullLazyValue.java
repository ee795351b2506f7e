// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

/**
 * A value computed on first request and kept afterwards.
 */
public abstract class NotNullLazyValue<T> {
  private T myValue;

  @NotNull
  protected abstract T compute();

  @NotNull
  public T getValue() {
    T result = myValue;
    if (result == null) {
      result = compute();
      myValue = result;
    }
    return result;
  }

  @NotNull
  public static <T> NotNullLazyValue<T> createValue(@NotNull NotNullFactory<? extends T> value) {
    return new NotNullLazyValue<T>() {
      @NotNull
      @Override
      protected T compute() {
        return value.create();
      }
    };
  }

  @NotNull
  public static <T> NotNullLazyValue<T> createConstantValue(@NotNull T value) {
    return new NotNullLazyValue<T>() {
      @NotNull
      @Override
      protected T compute() {
        return value;
      }
    };
  }
}
