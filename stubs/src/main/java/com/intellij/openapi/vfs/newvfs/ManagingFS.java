// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import org.jetbrains.annotations.NotNull;

public class ManagingFS {
  private static final ManagingFS INSTANCE = new ManagingFS();

  @NotNull
  public static ManagingFS getInstance() {
    return INSTANCE;
  }

  /**
   * Always empty, unlike the IDE, which lists its roots.
   */
  public VirtualFile @NotNull [] getRoots(@NotNull VirtualFileSystem fileSystem) {
    return VirtualFile.EMPTY_ARRAY;
  }

  public VirtualFile @NotNull [] getLocalRoots() {
    return VirtualFile.EMPTY_ARRAY;
  }
}
