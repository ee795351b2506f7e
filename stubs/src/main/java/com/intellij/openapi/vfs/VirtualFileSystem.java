// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFileSystem {
  @NotNull
  public abstract String getProtocol();

  @Nullable
  public VirtualFile findFileByPath(@NotNull String path) {
    return null;
  }

  @Nullable
  public VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return findFileByPath(path);
  }

  public void refresh(boolean asynchronous) {
  }

  public boolean isCaseSensitive() {
    return true;
  }
}
