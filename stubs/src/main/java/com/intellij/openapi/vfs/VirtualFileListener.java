// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

public interface VirtualFileListener extends EventListener {
  default void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
  }

  default void contentsChanged(@NotNull VirtualFileEvent event) {
  }

  default void fileCreated(@NotNull VirtualFileEvent event) {
  }

  default void fileDeleted(@NotNull VirtualFileEvent event) {
  }

  default void fileMoved(@NotNull VirtualFileMoveEvent event) {
  }

  default void fileCopied(@NotNull VirtualFileCopyEvent event) {
  }

  default void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
  }

  default void beforeFileMovement(@NotNull VirtualFileMoveEvent event) {
  }
}
