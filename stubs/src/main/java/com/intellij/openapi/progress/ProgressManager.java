// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs tasks with progress indicators. The stand-in runs every task at once on the calling thread.
 */
public class ProgressManager {
  private static final ProgressManager ourInstance = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> ourIndicator = new ThreadLocal<>();

  @NotNull
  public static ProgressManager getInstance() {
    return ourInstance;
  }

  public static void checkCanceled() throws ProcessCanceledException {
    ProgressIndicator indicator = ourIndicator.get();
    if (indicator != null) {
      indicator.checkCanceled();
    }
  }

  @Nullable
  public ProgressIndicator getProgressIndicator() {
    return ourIndicator.get();
  }

  private static void runProcess(@NotNull Runnable process, @Nullable ProgressIndicator indicator) {
    ProgressIndicator previous = ourIndicator.get();
    ourIndicator.set(indicator);
    try {
      if (indicator != null && !indicator.isRunning()) indicator.start();
      process.run();
    }
    finally {
      ourIndicator.set(previous);
    }
  }

  public void run(@NotNull Task task) {
    runProcessWithProgressAsynchronously(task, new EmptyProgressIndicator());
  }

  public <T, E extends Exception> T run(@NotNull Task.WithResult<T, E> task) throws E {
    runProcess(() -> task.run(new EmptyProgressIndicator()), new EmptyProgressIndicator());
    return task.getResult();
  }

  public void runProcessWithProgressAsynchronously(@NotNull Task task, @NotNull ProgressIndicator indicator) {
    runProcess(() -> task.run(indicator), indicator);
    // The host runs this on a pooled thread, reports a failure to onThrowable and a cancel to
    // onCancel. This stub runs it on the calling thread, lets exceptions from run escape, and
    // skips onSuccess on cancel with no other callback.
    if (!indicator.isCanceled()) {
      task.onSuccess();
    }
  }

  public boolean runProcessWithProgressSynchronously(@NotNull Runnable process, @NotNull String progressTitle,
                                                     boolean canBeCanceled, @Nullable Project project) {
    EmptyProgressIndicator indicator = new EmptyProgressIndicator();
    try {
      runProcess(process, indicator);
    }
    catch (ProcessCanceledException e) {
      return false;
    }
    return !indicator.isCanceled();
  }

  public <T, E extends Exception> T runProcessWithProgressSynchronously(@NotNull ThrowableComputable<T, E> process,
                                                                        @NotNull String progressTitle,
                                                                        boolean canBeCanceled,
                                                                        @Nullable Project project) throws E {
    ProgressIndicator previous = ourIndicator.get();
    ourIndicator.set(new EmptyProgressIndicator());
    try {
      return process.compute();
    }
    finally {
      ourIndicator.set(previous);
    }
  }
}
