// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator.resultUI;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * A duplicate fragment shown by the file it is in.
 */
public class FileBasedCodeFragmentType implements CodeFragmentType {
  private final VirtualFile myFile;
  private final Project myProject;

  public FileBasedCodeFragmentType(@NotNull VirtualFile file, @NotNull Project project) {
    myFile = file;
    myProject = project;
  }
}
