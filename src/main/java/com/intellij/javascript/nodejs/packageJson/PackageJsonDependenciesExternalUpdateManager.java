/*
 * Tracks dependency updates run outside the IDE for a project, such as package installs.
 * externalUpdateStarted increments a counter, records the optional task name, notifies listeners
 * and returns a one-shot callback that undoes both records and notifies listeners of the finish. A
 * pooled-thread alarm runs the same callback after five minutes, so an update whose caller never
 * reports completion still ends. The two isExternalUpdateRunning methods read the counter and the
 * name set that these calls keep up to date.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.common.collect.ConcurrentHashMultiset;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonDependenciesExternalUpdateManager {

  private final Project myProject;
  private final AtomicInteger myRunningExternalUpdateCount = new AtomicInteger(0);
  /**
   * A multiset rather than a set, so two concurrent updates with the same name each count;
   * finishing one removes a single occurrence and the name stays running until the other ends.
   */
  private final ConcurrentHashMultiset<String> myRunningNamedExternalUpdates = ConcurrentHashMultiset.create();
  /**
   * Copy-on-write, so the fire methods can iterate while other threads add or remove listeners.
   */
  private final List<PackageJsonDependenciesExternalUpdateListener> myListeners = ContainerUtil.createLockFreeCopyOnWriteList();

  public PackageJsonDependenciesExternalUpdateManager(@NotNull Project project) {
    myProject = project;
  }

  public void addListener(@NotNull PackageJsonDependenciesExternalUpdateListener listener) {
    myListeners.add(listener);
  }

  public void removeListener(@NotNull PackageJsonDependenciesExternalUpdateListener listener) {
    myListeners.remove(listener);
  }

  @NotNull
  public static PackageJsonDependenciesExternalUpdateManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonDependenciesExternalUpdateManager.class);
  }

  @NotNull
  public Runnable externalUpdateStarted(@Nullable VirtualFile packageJson, @Nullable String taskName) {
    myRunningExternalUpdateCount.incrementAndGet();
    if (taskName != null) {
      myRunningNamedExternalUpdates.add(taskName);
    }
    fireOnExternalUpdateStarted(packageJson);

    // The project is the alarm's parent disposable, so a pending timeout is dropped when the
    // project is disposed.
    Alarm alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, myProject);
    // once lets either the caller or the timeout run the body, but only the first call takes
    // effect; without it the counter would be decremented twice and could go negative.
    Runnable done = ConcurrencyUtil.once(() -> {
      myRunningExternalUpdateCount.decrementAndGet();
      if (taskName != null) {
        myRunningNamedExternalUpdates.remove(taskName);
      }
      Disposer.dispose(alarm);
      fireOnExternalUpdateFinished(packageJson);
    });
    // Example: if the caller never runs the returned callback, after 300000 ms the alarm runs it,
    // lowering the counter and firing the finished event.
    alarm.addRequest(done, TimeUnit.MINUTES.toMillis(5));
    return done;
  }

  private void fireOnExternalUpdateStarted(@Nullable VirtualFile packageJson) {
    for (PackageJsonDependenciesExternalUpdateListener listener : myListeners) {
      listener.externalUpdateStarted(packageJson);
    }
  }

  private void fireOnExternalUpdateFinished(@Nullable VirtualFile packageJson) {
    for (PackageJsonDependenciesExternalUpdateListener listener : myListeners) {
      listener.externalUpdateFinished(packageJson);
    }
  }

  public boolean isExternalUpdateRunning() {
    // Only greater-than-zero counts, so any started update without a matching finish keeps this
    // true until its timeout.
    return myRunningExternalUpdateCount.get() > 0;
  }

  public boolean isExternalUpdateRunning(@NotNull String taskName) {
    return myRunningNamedExternalUpdates.contains(taskName);
  }
}
