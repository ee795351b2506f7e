// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectUtil {
  private ProjectUtil() {
  }

  @Nullable
  public static VirtualFile guessProjectDir(@NotNull Project project) {
    if (project.isDefault()) return null;
    String basePath = project.getBasePath();
    return basePath == null ? project.getBaseDir() : LocalFileSystem.getInstance().findFileByPath(basePath);
  }
}
