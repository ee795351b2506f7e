// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public final class Conditions {
  private Conditions() {
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public static <T> Condition<T> alwaysTrue() {
    return (Condition<T>)Condition.TRUE;
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public static <T> Condition<T> alwaysFalse() {
    return (Condition<T>)Condition.FALSE;
  }

  @NotNull
  public static <T> Condition<T> instanceOf(@NotNull Class<?>... classes) {
    return t -> {
      for (Class<?> aClass : classes) {
        if (aClass.isInstance(t)) return true;
      }
      return false;
    };
  }

  @NotNull
  public static <T> Condition<T> not(@NotNull Condition<? super T> c) {
    return t -> !c.value(t);
  }

  @NotNull
  public static <T> Condition<T> and(@NotNull Condition<? super T> c1, @NotNull Condition<? super T> c2) {
    return t -> c1.value(t) && c2.value(t);
  }
}
