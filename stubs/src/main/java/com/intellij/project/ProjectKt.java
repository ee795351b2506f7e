// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.project;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectKt {
  private ProjectKt() {
  }

  /**
   * The folder where a project kept in the given directory stores its settings; the stand-in knows no project stores.
   */
  @Nullable
  public static VirtualFile getProjectStoreDirectory(@NotNull VirtualFile file) {
    // This stub always gives null. The IDE gives the directory's .idea child when it has one.
    return null;
  }
}
