// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefreshQueue {
  private static final RefreshQueue INSTANCE = new RefreshQueue();

  @NotNull
  public static RefreshQueue getInstance() {
    return INSTANCE;
  }

  @NotNull
  public RefreshSession createSession(boolean async, boolean recursive, @Nullable Runnable finishRunnable, @NotNull ModalityState state) {
    return new RefreshSession(finishRunnable);
  }

  /**
   * Refreshes nothing and runs finishRunnable at once, even when async, unlike the IDE.
   */
  public void refresh(boolean async, boolean recursive, @Nullable Runnable finishRunnable, VirtualFile @NotNull ... files) {
    if (finishRunnable != null) finishRunnable.run();
  }
}
