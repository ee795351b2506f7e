// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.concurrency;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is done already with the given value.
 */
public class FixedFuture<T> implements Future<T> {
  private final T myValue;

  public FixedFuture(T value) {
    myValue = value;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean isDone() {
    return true;
  }

  @Override
  public T get() {
    return myValue;
  }

  @Override
  public T get(long timeout, TimeUnit unit) {
    return myValue;
  }
}
