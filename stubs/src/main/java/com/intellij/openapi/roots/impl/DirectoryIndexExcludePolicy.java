// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.roots.ModuleRootModel;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import org.jetbrains.annotations.NotNull;

public interface DirectoryIndexExcludePolicy {
  default String @NotNull [] getExcludeUrlsForProject() {
    return new String[0];
  }

  default VirtualFilePointer @NotNull [] getExcludeRootsForModule(@NotNull ModuleRootModel rootModel) {
    return VirtualFilePointer.EMPTY_ARRAY;
  }
}
