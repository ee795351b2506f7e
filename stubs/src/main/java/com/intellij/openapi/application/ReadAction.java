// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import com.intellij.util.ThrowableRunnable;
import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Callable;

public abstract class ReadAction {
  /**
   * Runs the action directly, whereas the IDE's class first takes the read lock.
   */
  public static <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
    action.run();
  }

  public static <T, E extends Throwable> T compute(@NotNull ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }

  @NotNull
  public static NonBlockingReadAction<Void> nonBlocking(@NotNull Runnable task) {
    return nonBlocking(() -> {
      task.run();
      return null;
    });
  }

  @NotNull
  public static <T> NonBlockingReadAction<T> nonBlocking(@NotNull Callable<T> task) {
    return new NonBlockingReadAction<>(task);
  }
}
