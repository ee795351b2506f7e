// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * What the project model says about a directory.
 */
public abstract class DirectoryInfo {
  public abstract boolean isInProject(@NotNull VirtualFile file);

  public abstract boolean isExcluded(@NotNull VirtualFile file);
}
