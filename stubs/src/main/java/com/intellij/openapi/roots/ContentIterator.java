// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;
import com.intellij.openapi.vfs.VirtualFile;

@FunctionalInterface
public interface ContentIterator {
  boolean processFile(@NotNull VirtualFile fileOrDir);
}
