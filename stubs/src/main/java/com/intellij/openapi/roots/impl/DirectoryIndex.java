// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

/**
 * The stand-in has no project model: every directory is outside the project.
 */
public class DirectoryIndex {
  private static final DirectoryIndex INSTANCE = new DirectoryIndex();

  private static final DirectoryInfo OUTSIDE = new DirectoryInfo() {
    @Override
    public boolean isInProject(@NotNull VirtualFile file) {
      return false;
    }

    @Override
    public boolean isExcluded(@NotNull VirtualFile file) {
      return false;
    }
  };

  @NotNull
  public static DirectoryIndex getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  @NotNull
  public DirectoryInfo getInfoForFile(@NotNull VirtualFile file) {
    return OUTSIDE;
  }

  @Nullable
  public JpsModuleSourceRootType<?> getSourceRootType(@NotNull DirectoryInfo directoryInfo) {
    return null;
  }
}
