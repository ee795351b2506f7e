// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.io;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LocalFileFinder {
  private LocalFileFinder() {
  }

  /**
   * The local file at the path, or null when the path is not absolute or nothing is there.
   */
  @Nullable
  public static VirtualFile findFile(@NotNull String path) {
    String systemIndependentPath = path.replace('\\', '/');
    boolean absolute = systemIndependentPath.startsWith("/") ||
                       systemIndependentPath.length() > 2 && Character.isLetter(systemIndependentPath.charAt(0)) &&
                       systemIndependentPath.charAt(1) == ':' && systemIndependentPath.charAt(2) == '/';
    if (!absolute) {
      return null;
    }
    return LocalFileSystem.getInstance().findFileByPath(systemIndependentPath);
  }
}
