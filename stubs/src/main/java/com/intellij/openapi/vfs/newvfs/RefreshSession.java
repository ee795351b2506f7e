// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public class RefreshSession {
  private final Runnable myFinishRunnable;

  public RefreshSession(Runnable finishRunnable) {
    myFinishRunnable = finishRunnable;
  }

  public void addAllFiles(@NotNull Collection<? extends VirtualFile> files) {
  }

  /**
   * Runs the finish runnable at once; nothing is refreshed.
   */
  public void launch() {
    if (myFinishRunnable != null) myFinishRunnable.run();
  }
}
