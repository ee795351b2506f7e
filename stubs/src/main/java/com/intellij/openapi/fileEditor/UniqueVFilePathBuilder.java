// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class UniqueVFilePathBuilder {
  private static final UniqueVFilePathBuilder INSTANCE = new UniqueVFilePathBuilder();

  @NotNull
  public static UniqueVFilePathBuilder getInstance() {
    return INSTANCE;
  }

  /**
   * Name only, no disambiguating path.
   */
  @NotNull
  public String getUniqueVirtualFilePath(@NotNull Project project, @NotNull VirtualFile file) {
    return file.getPresentableName();
  }
}
