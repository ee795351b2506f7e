// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator.resultUI;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface CodeNode {
  @NotNull
  VirtualFile getVirtualFile() throws InvalidatedException;

  @NotNull
  Project getProject();
}
