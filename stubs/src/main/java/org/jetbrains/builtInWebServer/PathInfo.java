// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file the built-in web server serves.
 */
public class PathInfo {
  private final VirtualFile myFile;

  public PathInfo(@NotNull VirtualFile file) {
    myFile = file;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }

  /**
   * The file on disk, null when it is not a local file.
   */
  @Nullable
  public Path getIoFile() {
    return myFile.isInLocalFileSystem() ? Paths.get(myFile.getPath()) : null;
  }
}
