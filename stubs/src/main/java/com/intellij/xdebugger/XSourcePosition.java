// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;

/**
 * A position in a file: its line (0-based) and offset.
 */
public interface XSourcePosition {
  int getLine();

  int getOffset();

  @NotNull
  VirtualFile getFile();

  @NotNull
  Navigatable createNavigatable(@NotNull Project project);
}
