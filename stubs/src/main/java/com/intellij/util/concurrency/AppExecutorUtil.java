// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class AppExecutorUtil {
  private AppExecutorUtil() {
  }

  /**
   * An executor running at most {@code maxThreads} tasks at a time.
   */
  @NotNull
  public static ExecutorService createBoundedApplicationPoolExecutor(@NotNull String name, int maxThreads) {
    // The platform runs these tasks on its shared pool; this stub starts its own threads.
    return Executors.newFixedThreadPool(maxThreads, daemonThreads(name));
  }

  @NotNull
  public static ScheduledExecutorService createBoundedScheduledExecutorService(@NotNull String name, int maxThreads) {
    return Executors.newScheduledThreadPool(maxThreads, daemonThreads(name));
  }

  @NotNull
  static ThreadFactory daemonThreads(@NotNull String name) {
    return runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    };
  }
}
