// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ContentEntry {
  @Nullable
  VirtualFile getFile();

  @NotNull
  String getUrl();

  @NotNull
  ModuleRootModel getRootModel();

  void addExcludeFolder(@NotNull String url);
}
