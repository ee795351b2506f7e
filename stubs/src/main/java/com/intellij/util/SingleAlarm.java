// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

/**
 * An alarm for one task: each request cancels the pending one and schedules the task after the delay.
 */
public class SingleAlarm extends Alarm {
  private final Runnable myTask;
  private final int myDelay;

  public SingleAlarm(@NotNull Runnable task, int delay, @NotNull Disposable parentDisposable, @NotNull ThreadToUse threadToUse) {
    super(threadToUse, parentDisposable);
    myTask = task;
    myDelay = delay;
  }

  public SingleAlarm(@NotNull Runnable task, int delay, @NotNull ThreadToUse threadToUse, @NotNull Disposable parentDisposable) {
    this(task, delay, parentDisposable, threadToUse);
  }

  public void request() {
    cancelAllRequests();
    addRequest(myTask, myDelay);
  }
}
