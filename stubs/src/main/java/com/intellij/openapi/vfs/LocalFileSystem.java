// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.local.CoreLocalVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public class LocalFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "file";
  public static final String PROTOCOL_PREFIX = PROTOCOL + "://";

  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  @NotNull
  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  @NotNull
  @Override
  public String getProtocol() {
    return PROTOCOL;
  }

  /** The file or directory at the path on disk as it is now; null when there is none. */
  @Nullable
  @Override
  public VirtualFile findFileByPath(@NotNull String path) {
    File file = new File(path);
    return file.exists() ? new CoreLocalVirtualFile(this, file) : null;
  }

  @Nullable
  public VirtualFile findFileByIoFile(@NotNull File file) {
    return findFileByPath(file.getPath());
  }

  @Nullable
  public VirtualFile findFileByPathIfCached(@NotNull String path) {
    return findFileByPath(path);
  }

  @Nullable
  public VirtualFile refreshAndFindFileByIoFile(@NotNull File file) {
    return findFileByIoFile(file);
  }

  public void refreshFiles(@NotNull Iterable<? extends VirtualFile> files) {
  }

  /**
   * Runs onFinish at once, even when async; the IDE runs it after refreshing.
   */
  public void refreshFiles(@NotNull Iterable<? extends VirtualFile> files, boolean async, boolean recursive, @Nullable Runnable onFinish) {
    if (onFinish != null) onFinish.run();
  }
}
