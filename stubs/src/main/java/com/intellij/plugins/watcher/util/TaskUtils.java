// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.plugins.watcher.util;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class TaskUtils {
  private TaskUtils() {
  }

  /**
   * Whether a file watcher made the file; no watcher output is tracked here.
   */
  public static boolean isGenerated(@NotNull VirtualFile file) {
    return false;
  }
}
