// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.util.messages.Topic;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFileManager implements ModificationTracker {
  public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("NewVirtualFileSystem changes", BulkFileListener.class);
  public static final ModificationTracker VFS_STRUCTURE_MODIFICATIONS = () -> 0;

  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  @NotNull
  public static VirtualFileManager getInstance() {
    return INSTANCE;
  }

  @Nullable
  public VirtualFileSystem getFileSystem(@Nullable String protocol) {
    // Only the "file" protocol resolves in this stub, and any other gives null, while the IDE
    // looks up every registered file system, such as jar or temp.
    return LocalFileSystem.PROTOCOL.equals(protocol) ? LocalFileSystem.getInstance() : null;
  }

  @Nullable
  public VirtualFile findFileByUrl(@NotNull String url) {
    VirtualFileSystem fileSystem = getFileSystem(extractProtocol(url));
    return fileSystem == null ? null : fileSystem.findFileByPath(extractPath(url));
  }

  @Nullable
  public VirtualFile findFileById(int id) {
    return null;
  }

  @Nullable
  public VirtualFile refreshAndFindFileByUrl(@NotNull String url) {
    return findFileByUrl(url);
  }

  /**
   * The listener is dropped in this stub, so no file events ever reach it, unlike the IDE.
   */
  public void addVirtualFileListener(@NotNull VirtualFileListener listener, @NotNull Disposable parentDisposable) {
  }

  public long getStructureModificationCount() {
    return 0;
  }

  @Override
  public long getModificationCount() {
    return 0;
  }

  @NotNull
  public static String constructUrl(@NotNull String protocol, @NotNull String path) {
    return protocol + "://" + path;
  }

  @Nullable
  public static String extractProtocol(@NotNull String url) {
    int index = url.indexOf("://");
    return index < 0 ? null : url.substring(0, index);
  }

  @NotNull
  public static String extractPath(@NotNull String url) {
    int index = url.indexOf("://");
    return index < 0 ? url : url.substring(index + 3);
  }
}
