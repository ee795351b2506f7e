// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps the paths of built-in web server requests to the project's files: a path is relative to the project's folder.
 */
public class WebServerPathToFileManager {
  private final Project myProject;

  public WebServerPathToFileManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static WebServerPathToFileManager getInstance(@NotNull Project project) {
    return new WebServerPathToFileManager(project);
  }

  @Nullable
  public VirtualFile findVirtualFile(@NotNull String path) {
    // Searches only the project's folder; the host also searches content roots.
    String basePath = myProject.getBasePath();
    VirtualFile baseDir = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
    return baseDir == null ? null : path.isEmpty() ? baseDir : baseDir.findFileByRelativePath(path);
  }

  @Nullable
  public PathInfo getPathInfo(@NotNull String path) {
    VirtualFile file = findVirtualFile(path);
    return file == null ? null : new PathInfo(file);
  }
}
