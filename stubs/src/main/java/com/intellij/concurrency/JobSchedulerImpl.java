// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.concurrency;

public final class JobSchedulerImpl {
  private JobSchedulerImpl() {
  }

  public static int getJobPoolParallelism() {
    return Math.max(Runtime.getRuntime().availableProcessors() - 1, 1);
  }
}
