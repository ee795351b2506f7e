// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public class ReadonlyStatusHandler {
  private static final ReadonlyStatusHandler INSTANCE = new ReadonlyStatusHandler();

  @NotNull
  public static ReadonlyStatusHandler getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /**
   * Never reports read-only files, unlike the IDE.
   */
  @NotNull
  public OperationStatus ensureFilesWritable(@NotNull Collection<? extends VirtualFile> files) {
    return new OperationStatus();
  }

  public static class OperationStatus {
    public boolean hasReadonlyFiles() {
      return false;
    }
  }
}
