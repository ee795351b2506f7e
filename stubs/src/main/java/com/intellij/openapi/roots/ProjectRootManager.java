// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManager {
  private final Project myProject;

  protected ProjectRootManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static ProjectRootManager getInstance(@NotNull Project project) {
    return new ProjectRootManager(project);
  }

  @NotNull
  public ProjectFileIndex getFileIndex() {
    return ProjectFileIndex.getInstance(myProject);
  }

  /** The folder that the project is opened at; none for the template project. */
  public VirtualFile @NotNull [] getContentRoots() {
    VirtualFile folder = myProject.getBaseDir();
    return folder == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{folder};
  }
}
