// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class IdeDocumentHistory {
  private static final IdeDocumentHistory INSTANCE = new IdeDocumentHistory();

  @NotNull
  public static IdeDocumentHistory getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /**
   * Always empty, unlike the IDE.
   */
  public VirtualFile @NotNull [] getChangedFiles() {
    return VirtualFile.EMPTY_ARRAY;
  }
}
