// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NewVirtualFile extends VirtualFile {
  @Nullable
  public VirtualFile refreshAndFindChild(@NotNull String name) {
    // No refresh: just findChild.
    return findChild(name);
  }
}
