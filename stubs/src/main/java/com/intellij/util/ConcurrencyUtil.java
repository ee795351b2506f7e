// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConcurrencyUtil {
  private ConcurrencyUtil() {
  }

  /**
   * A runnable that runs the action the first time only.
   */
  @NotNull
  public static Runnable once(@NotNull Runnable action) {
    AtomicBoolean done = new AtomicBoolean();
    return () -> {
      if (done.compareAndSet(false, true)) {
        action.run();
      }
    };
  }

  @NotNull
  public static ExecutorService newSingleThreadExecutor(@NotNull String name) {
    return Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    });
  }
}
