// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFileDeleteEvent extends VFileEvent {
  private final VirtualFile myFile;

  public VFileDeleteEvent(@Nullable Object requestor, @NotNull VirtualFile file) {
    super(requestor);
    myFile = file;
  }

  @NotNull
  @Override
  public String getPath() {
    return myFile.getPath();
  }

  @NotNull
  @Override
  public VirtualFile getFile() {
    return myFile;
  }
}
