// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A mutable holder of one value.
 */
public class Ref<T> {
  private T myValue;

  public Ref() {
  }

  public Ref(@Nullable T value) {
    myValue = value;
  }

  @NotNull
  public static <T> Ref<T> create() {
    return new Ref<>();
  }

  @NotNull
  public static <T> Ref<T> create(@Nullable T value) {
    return new Ref<>(value);
  }

  @Nullable
  public static <T> T deref(@Nullable Ref<T> ref) {
    return ref == null ? null : ref.get();
  }

  public final boolean isNull() {
    return myValue == null;
  }

  public final T get() {
    return myValue;
  }

  public final void set(@Nullable T value) {
    myValue = value;
  }

  @Override
  public String toString() {
    return String.valueOf(myValue);
  }
}
