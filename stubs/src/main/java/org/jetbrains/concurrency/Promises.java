// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.concurrency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Promises {
  private Promises() {
  }

  @NotNull
  public static <T> Promise<T> resolvedPromise() {
    return resolvedPromise(null);
  }

  @NotNull
  public static <T> Promise<T> resolvedPromise(@Nullable T result) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setResult(result);
    return promise;
  }

  @NotNull
  public static <T> Promise<T> rejectedPromise() {
    return rejectedPromise("rejected");
  }

  @NotNull
  public static <T> Promise<T> rejectedPromise(@NotNull String error) {
    return rejectedPromise(new RuntimeException(error));
  }

  @NotNull
  public static <T> Promise<T> rejectedPromise(@NotNull Throwable error) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setError(error);
    return promise;
  }
}
