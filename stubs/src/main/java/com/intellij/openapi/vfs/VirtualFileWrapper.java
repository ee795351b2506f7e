// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public class VirtualFileWrapper {
  private final File myFile;

  public VirtualFileWrapper(@NotNull File file) {
    myFile = file;
  }

  @NotNull
  public File getFile() {
    return myFile;
  }

  @Nullable
  public VirtualFile getVirtualFile() {
    return getVirtualFile(false);
  }

  @Nullable
  public VirtualFile getVirtualFile(boolean createIfNotExist) {
    // createIfNotExist is ignored; only a lookup is made.
    return LocalFileSystem.getInstance().findFileByIoFile(myFile);
  }
}
