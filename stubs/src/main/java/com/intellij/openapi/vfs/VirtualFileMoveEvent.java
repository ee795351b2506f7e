// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFileMoveEvent extends VirtualFileEvent {
  /**
   * Both parent arguments are ignored; only the file's current parent is kept.
   */
  public VirtualFileMoveEvent(@Nullable Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile oldParent, @NotNull VirtualFile newParent) {
    super(requestor, file, file.getParent(), false);
  }
}
