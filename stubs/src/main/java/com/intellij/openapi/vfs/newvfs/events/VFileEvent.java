// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VFileEvent {
  private final Object myRequestor;

  protected VFileEvent(@Nullable Object requestor) {
    myRequestor = requestor;
  }

  @NotNull
  public abstract String getPath();

  @Nullable
  public abstract VirtualFile getFile();
}
