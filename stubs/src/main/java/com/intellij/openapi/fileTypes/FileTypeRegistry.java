// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The file types known by name and the names of their files.
 */
public abstract class FileTypeRegistry {
  @NotNull
  public static FileTypeRegistry getInstance() {
    return FileTypeManager.getInstance();
  }

  @NotNull
  public abstract FileType[] getRegisteredFileTypes();

  @NotNull
  public abstract FileType getFileTypeByFileName(@NotNull @NonNls CharSequence fileName);

  @NotNull
  public FileType getFileTypeByFileName(@NotNull @NonNls String fileName) {
    return getFileTypeByFileName((CharSequence)fileName);
  }

  @NotNull
  public abstract FileType getFileTypeByExtension(@NonNls @NotNull String extension);

  /**
   * Goes by name only; the IDE can also detect the type from content.
   */
  @NotNull
  public FileType getFileTypeByFile(@NotNull VirtualFile file) {
    return getFileTypeByFileName(file.getName());
  }

  public boolean isFileOfType(@NotNull VirtualFile file, @NotNull FileType type) {
    return getFileTypeByFile(file) == type;
  }
}
