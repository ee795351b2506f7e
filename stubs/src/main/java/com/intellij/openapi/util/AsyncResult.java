// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A result that is set once it is known.
 */
public class AsyncResult<T> {
  private volatile T myResult;

  @NotNull
  public AsyncResult<T> setDone(T result) {
    myResult = result;
    return this;
  }

  @Nullable
  public T getResult() {
    return myResult;
  }
}
