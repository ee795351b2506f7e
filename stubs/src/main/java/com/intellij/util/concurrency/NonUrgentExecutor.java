// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An executor for background work that may wait.
 */
public final class NonUrgentExecutor implements Executor {
  private static final NonUrgentExecutor ourInstance = new NonUrgentExecutor();

  private final ExecutorService myExecutor = Executors.newSingleThreadExecutor(AppExecutorUtil.daemonThreads("Non-urgent tasks"));

  private NonUrgentExecutor() {
  }

  @NotNull
  public static NonUrgentExecutor getInstance() {
    return ourInstance;
  }

  @Override
  public void execute(@NotNull Runnable command) {
    myExecutor.execute(command);
  }
}
