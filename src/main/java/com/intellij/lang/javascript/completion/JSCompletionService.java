/*
 * Project service that runs background completion work on its own fork-join pool and caches
 * desaturated versions of icons. The constructor hooks the lookup manager so that queued work is
 * dropped when the active lookup closes. awaitWithTimeout lets a caller wait up to 100 ms for the
 * pool to go idle, and dispose shuts the pool down and empties the icon cache.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.concurrency.JobSchedulerImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.DeferredIcon;
import com.intellij.ui.icons.CompositeIcon;
import com.intellij.util.IconUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCompletionService implements Disposable {

  /**
   * The pool's parallelism is taken from the platform job scheduler.
   */
  private static final int MAX_THREADS = JobSchedulerImpl.getJobPoolParallelism();
  private static final int TIMEOUT = 100;
  private final MyForkJoinPool executor = createExecutor();
  /**
   * Soft values may be collected under memory pressure, after which getPartialIcon recomputes the
   * desaturated icon.
   */
  private final Map<Icon, Icon> myPartialIcons = ContainerUtil.createConcurrentSoftMap();

  public JSCompletionService(LookupManager lookupManager) {
    // drop pending background work once the active lookup is closed
    lookupManager.addPropertyChangeListener(
      ev -> {
        // Only the change from a non-null lookup to null, that is a lookup closing, triggers a
        // drain; opening a lookup or replacing one does not.
        if ("activeLookup".equals(ev.getPropertyName())
            && ev.getOldValue() != null
            && ev.getNewValue() == null) {
          // Tasks already running keep going; only ones still queued are removed.
          executor.drain();
        }
      }
    );
  }

  @Override
  public void dispose() {
    // shutdownNow also tries to interrupt tasks that are running.
    if (!executor.isShutdown()) {
      executor.shutdownNow();
    }
    myPartialIcons.clear();
  }

  public static JSCompletionService getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, JSCompletionService.class);
  }

  @NotNull
  private static MyForkJoinPool createExecutor() {
    return new MyForkJoinPool();
  }

  public void submitBackgroundActivity(Runnable r) {
    executor.submit(r);
  }

  @Nullable
  public Icon getPartialIcon(@Nullable Icon icon) {
    if (icon instanceof DeferredIcon) {
      // Evaluating first keys the cache by the real icon rather than by the deferred placeholder.
      icon = ((DeferredIcon)icon).evaluate();
    }
    Icon result = myPartialIcons.get(icon);
    if (result != null || icon == null) {
      return result;
    }
    result = IconUtil.desaturate(icon);
    // Composite icons and deferred results are desaturated on every call and never stored in the
    // cache.
    if (icon instanceof CompositeIcon || icon instanceof DeferredIcon) {
      return result;
    }
    myPartialIcons.put(icon, result);
    return result;
  }

  public boolean awaitWithTimeout() {
    // Returns false if tasks are still active after 100 ms, true once the pool is quiescent.
    return executor.awaitQuiescence(TIMEOUT, TimeUnit.MILLISECONDS);
  }

  private static class MyForkJoinPool extends ForkJoinPool {
    private MyForkJoinPool() {
      super(MAX_THREADS);
    }

    // removes queued tasks that have not started yet
    public void drain() {
      // The drained tasks are collected into a throwaway list and never run.
      drainTasksTo(ContainerUtil.newSmartList());
    }
  }
}
