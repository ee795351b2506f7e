// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class FileIndexFacade {
  private final Project myProject;

  public FileIndexFacade(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static FileIndexFacade getInstance(@NotNull Project project) {
    return new FileIndexFacade(project);
  }

  public boolean isInContent(@NotNull VirtualFile file) {
    return ProjectFileIndex.getInstance(myProject).isInContent(file);
  }
}
