// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.include;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Which files include which. Nothing is indexed here: a file includes none and is included by none.
 */
public class FileIncludeManager {
  @NotNull
  public static FileIncludeManager getManager(@NotNull Project project) {
    // A new one per call; the IDE shares one.
    return new FileIncludeManager();
  }

  @NotNull
  public VirtualFile[] getIncludedFiles(@NotNull VirtualFile file, boolean compileTimeOnly) {
    return VirtualFile.EMPTY_ARRAY;
  }

  @NotNull
  public VirtualFile[] getIncludingFiles(@NotNull VirtualFile file, boolean compileTimeOnly) {
    return VirtualFile.EMPTY_ARRAY;
  }
}
