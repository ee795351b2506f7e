// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.concurrency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.*;
import java.util.function.Consumer;

/**
 * A promise completed by {@link #setResult} or {@link #setError}; the first completion wins.
 */
public class AsyncPromise<T> implements CancellablePromise<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  @NotNull
  @Override
  public State getState() {
    if (!myFuture.isDone()) return State.PENDING;
    return myFuture.isCompletedExceptionally() ? State.REJECTED : State.SUCCEEDED;
  }

  public void setResult(@Nullable T result) {
    myFuture.complete(result);
  }

  public boolean setError(@NotNull Throwable error) {
    return myFuture.completeExceptionally(error);
  }

  /**
   * Wraps the message in a plain RuntimeException, whereas the host wraps it in its own message
   * error type.
   */
  public boolean setError(@NotNull String error) {
    return setError(new RuntimeException(error));
  }

  @NotNull
  @Override
  public Promise<T> onSuccess(@NotNull Consumer<? super T> handler) {
    myFuture.thenAccept(handler);
    return this;
  }

  @NotNull
  @Override
  public Promise<T> onError(@NotNull Consumer<? super Throwable> handler) {
    myFuture.whenComplete((result, error) -> {
      if (error != null) {
        handler.accept(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
      }
    });
    return this;
  }

  @NotNull
  @Override
  public Promise<T> onProcessed(@NotNull Consumer<? super T> handler) {
    myFuture.whenComplete((result, error) -> handler.accept(error == null ? result : null));
    return this;
  }

  @Nullable
  @Override
  public T blockingGet(int timeout, @NotNull TimeUnit timeUnit) throws TimeoutException, ExecutionException {
    try {
      return myFuture.get(timeout, timeUnit);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return myFuture.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return myFuture.isCancelled();
  }

  @Override
  public boolean isDone() {
    return myFuture.isDone();
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    return myFuture.get();
  }

  @Override
  public T get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    return myFuture.get(timeout, unit);
  }
}
