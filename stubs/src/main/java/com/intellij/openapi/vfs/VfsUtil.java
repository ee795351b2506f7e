// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.io.FileUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VfsUtil extends VfsUtilCore {
  @Nullable
  public static VirtualFile findFileByIoFile(@NotNull File file, boolean refreshIfNeeded) {
    // The refreshIfNeeded flag is ignored in this stub, and the file is always looked up straight
    // on disk; in the IDE, a true flag refreshes the virtual file system before the lookup.
    return LocalFileSystem.getInstance().findFileByIoFile(file);
  }

  @Nullable
  public static VirtualFile findFileByURL(@NotNull URL url) {
    return VirtualFileManager.getInstance().findFileByUrl(convertFromUrl(url));
  }

  @Nullable
  public static VirtualFile findRelativeFile(@Nullable VirtualFile base, String... path) {
    VirtualFile file = base;
    for (String name : path) {
      if (file == null) return null;
      if (name.equals(".")) continue;
      file = name.equals("..") ? file.getParent() : file.findChild(name);
    }
    return file;
  }

  /**
   * This stub has an empty body, so nothing is marked dirty or refreshed, unlike the IDE.
   */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
  }

  @NotNull
  public static List<VirtualFile> markDirty(boolean recursive, boolean reloadChildren, VirtualFile @NotNull ... files) {
    // No file is marked dirty in this stub; the given files are only copied into the returned
    // list.
    List<VirtualFile> result = new ArrayList<>();
    Collections.addAll(result, files);
    return result;
  }

  @Nullable
  public static String getParentDir(@Nullable String url) {
    if (url == null) return null;
    int index = url.lastIndexOf('/');
    return index < 0 ? null : url.substring(0, index);
  }

  @Nullable
  public static String extractFileName(@Nullable String urlOrPath) {
    if (urlOrPath == null) return null;
    int index = urlOrPath.lastIndexOf('/');
    return index < 0 ? null : urlOrPath.substring(index + 1);
  }

  public static VirtualFile @NotNull [] getChildren(@NotNull VirtualFile dir) {
    VirtualFile[] children = dir.getChildren();
    return children == null ? VirtualFile.EMPTY_ARRAY : children;
  }

  @Nullable
  public static VirtualFile createDirectories(@NotNull String directoryPath) throws IOException {
    File dir = new File(FileUtil.toSystemDependentName(directoryPath));
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Failed to create directory " + directoryPath);
    }
    return LocalFileSystem.getInstance().findFileByIoFile(dir);
  }
}
