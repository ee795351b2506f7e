// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.problems;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * A problem reported for a file.
 */
public interface Problem {
  @NotNull
  VirtualFile getVirtualFile();
}
