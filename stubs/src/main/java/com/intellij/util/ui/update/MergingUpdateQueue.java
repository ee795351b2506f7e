// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;
import com.intellij.util.Alarm;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Updates are run as soon as they are queued: there is no timer here to merge them on.
 */
public class MergingUpdateQueue implements Disposable {
  private final String myName;
  private boolean myRestartOnAdd;
  private boolean myDisposed;

  public MergingUpdateQueue(@NotNull String name,
                            int mergingTimeSpan,
                            boolean isActive,
                            @Nullable JComponent modalityStateComponent,
                            @Nullable Disposable parent,
                            @Nullable JComponent activationComponent,
                            boolean executeInDispatchThread) {
    // Only the name is kept; the IDE's queue is also disposed with the given parent.
    myName = name;
  }

  public MergingUpdateQueue(@NotNull String name,
                            int mergingTimeSpan,
                            boolean isActive,
                            @Nullable JComponent modalityStateComponent,
                            @Nullable Disposable parent,
                            @Nullable JComponent activationComponent,
                            @NotNull Alarm.ThreadToUse thread) {
    myName = name;
  }

  @NotNull
  public MergingUpdateQueue setRestartTimerOnAdd(boolean restart) {
    myRestartOnAdd = restart;
    return this;
  }

  public void queue(@NotNull Update update) {
    if (!myDisposed) {
      update.run();
    }
  }

  /**
   * Runs the pending updates now (none are pending here: updates run as they are queued).
   */
  public void flush() {
  }

  @Override
  public void dispose() {
    myDisposed = true;
  }

  @Override
  public String toString() {
    return myName;
  }
}
