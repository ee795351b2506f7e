// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * The version control status of files; every file is unchanged here.
 */
public class FileStatusManager {
  private static final FileStatusManager ourInstance = new FileStatusManager();

  @NotNull
  public static FileStatusManager getInstance(@NotNull Project project) {
    return ourInstance;
  }

  /**
   * Always NOT_CHANGED here; the IDE reports real status.
   */
  @NotNull
  public FileStatus getStatus(@NotNull VirtualFile file) {
    return FileStatus.NOT_CHANGED;
  }
}
