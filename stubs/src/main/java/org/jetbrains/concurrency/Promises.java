// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.concurrency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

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

  /**
   * A promise that succeeds when all the promises have succeeded, and is rejected as soon as one of them is.
   */
  @NotNull
  public static Promise<?> all(@NotNull Collection<? extends Promise<?>> promises) {
    AsyncPromise<Object> result = new AsyncPromise<>();
    if (promises.isEmpty()) {
      result.setResult(null);
      return result;
    }
    AtomicInteger pending = new AtomicInteger(promises.size());
    for (Promise<?> promise : promises) {
      promise.onSuccess(value -> {
        if (pending.decrementAndGet() == 0) result.setResult(null);
      });
      promise.onError(result::setError);
    }
    return result;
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
