// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileEditor.impl;

import org.jetbrains.annotations.NotNull;
import com.intellij.openapi.vfs.VirtualFile;

public interface NonProjectFileWritingAccessExtension {
  default boolean isWritable(@NotNull VirtualFile file) {
    return false;
  }

  default boolean isNotWritable(@NotNull VirtualFile file) {
    return false;
  }
}
