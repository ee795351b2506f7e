// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SequentialTaskExecutor {
  private SequentialTaskExecutor() {
  }

  /**
   * An executor running its tasks one after another in the order given.
   */
  @NotNull
  public static ExecutorService createSequentialApplicationPoolExecutor(@NotNull String name) {
    return Executors.newSingleThreadExecutor(AppExecutorUtil.daemonThreads(name));
  }
}
