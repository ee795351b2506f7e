// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.impl.http;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteFileInfo {
  @NotNull
  public RemoteFileState getState() {
    // Fixed: a download never starts here.
    return RemoteFileState.DOWNLOADING_NOT_STARTED;
  }

  @Nullable
  public VirtualFile getLocalFile() {
    return null;
  }
}
