// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * A kind of file, recognized by its name.
 */
public interface FileType {
  FileType[] EMPTY_ARRAY = new FileType[0];

  @NotNull
  @NonNls
  String getName();

  @NotNull
  String getDescription();

  @NotNull
  @NonNls
  String getDefaultExtension();

  @Nullable
  Icon getIcon();

  boolean isBinary();

  default boolean isReadOnly() {
    return false;
  }

  @Nullable
  @NonNls
  default String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) {
    return null;
  }
}
