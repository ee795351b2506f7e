// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs requests after a delay, on the UI thread or a pooled thread; disposing cancels what is pending.
 */
public class Alarm implements Disposable {
  private static final ScheduledExecutorService ourScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "Alarm scheduler");
    thread.setDaemon(true);
    return thread;
  });

  public enum ThreadToUse {
    SWING_THREAD,
    POOLED_THREAD
  }

  private final ThreadToUse myThreadToUse;
  private final List<ScheduledFuture<?>> myRequests = new ArrayList<>();
  private volatile boolean myDisposed;

  public Alarm(@NotNull ThreadToUse threadToUse) {
    this(threadToUse, null);
  }

  public Alarm(@NotNull ThreadToUse threadToUse, @Nullable Disposable parentDisposable) {
    myThreadToUse = threadToUse;
    if (parentDisposable != null) {
      Disposer.register(parentDisposable, this);
    }
  }

  public void addRequest(@NotNull Runnable request, int delayMillis) {
    addRequest(request, (long)delayMillis);
  }

  public void addRequest(@NotNull Runnable request, long delayMillis) {
    addRequest(request, delayMillis, ModalityState.any());
  }

  public void addRequest(@NotNull Runnable request, long delayMillis, @NotNull ModalityState modalityState) {
    if (myDisposed) return;
    ScheduledFuture<?>[] holder = new ScheduledFuture<?>[1];
    synchronized (myRequests) {
      holder[0] = ourScheduler.schedule(() -> {
        synchronized (myRequests) {
          myRequests.remove(holder[0]);
        }
        if (myDisposed) return;
        if (myThreadToUse == ThreadToUse.SWING_THREAD) {
          ApplicationManager.getApplication().invokeLater(request, modalityState);
        }
        else {
          ApplicationManager.getApplication().executeOnPooledThread(request);
        }
      }, Math.max(delayMillis, 0), TimeUnit.MILLISECONDS);
      myRequests.add(holder[0]);
    }
  }

  /**
   * Cancels the pending requests; gives how many there were.
   */
  public int cancelAllRequests() {
    synchronized (myRequests) {
      int count = 0;
      for (ScheduledFuture<?> request : myRequests) {
        if (request.cancel(false)) count++;
      }
      myRequests.clear();
      return count;
    }
  }

  public boolean isEmpty() {
    synchronized (myRequests) {
      return myRequests.isEmpty();
    }
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    cancelAllRequests();
  }
}
