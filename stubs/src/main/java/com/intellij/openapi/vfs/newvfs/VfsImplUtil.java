// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class VfsImplUtil {
  private VfsImplUtil() {
  }

  /**
   * Does nothing here.
   */
  public static void forceSyncRefresh(@NotNull VirtualFile file) {
  }
}
