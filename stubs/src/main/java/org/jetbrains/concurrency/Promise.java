// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.concurrency;

import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * A result that comes later: it succeeds with a value or is rejected with an error.
 */
public interface Promise<T> {
  enum State {
    PENDING, SUCCEEDED, REJECTED
  }

  @NotNull
  State getState();

  @NotNull
  Promise<T> onSuccess(@NotNull Consumer<? super T> handler);

  @NotNull
  Promise<T> onError(@NotNull Consumer<? super Throwable> handler);

  /**
   * Runs the handler when the promise is done: with the value, or with null when it was rejected.
   */
  @NotNull
  Promise<T> onProcessed(@NotNull Consumer<? super T> handler);

  /**
   * A promise of the function's result on this promise's value; rejected when this one is.
   */
  @NotNull
  default <SUB_RESULT> Promise<SUB_RESULT> then(@NotNull Function<? super T, ? extends SUB_RESULT> done) {
    AsyncPromise<SUB_RESULT> result = new AsyncPromise<>();
    onSuccess(value -> {
      try {
        result.setResult(done.fun(value));
      }
      catch (Throwable e) {
        result.setError(e);
      }
    });
    onError(result::setError);
    return result;
  }

  /**
   * A promise that completes as the promise the function makes from this promise's value.
   */
  @NotNull
  default <SUB_RESULT> Promise<SUB_RESULT> thenAsync(@NotNull Function<? super T, ? extends Promise<SUB_RESULT>> done) {
    AsyncPromise<SUB_RESULT> result = new AsyncPromise<>();
    onSuccess(value -> {
      try {
        done.fun(value).onSuccess(result::setResult).onError(result::setError);
      }
      catch (Throwable e) {
        result.setError(e);
      }
    });
    onError(result::setError);
    return result;
  }

  @Nullable
  T blockingGet(int timeout, @NotNull TimeUnit timeUnit) throws TimeoutException, ExecutionException;

  /**
   * Waits at most the given milliseconds.
   */
  @Nullable
  default T blockingGet(int timeout) throws TimeoutException, ExecutionException {
    return blockingGet(timeout, TimeUnit.MILLISECONDS);
  }
}
