// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.fileTypes.FileType;

import org.jetbrains.annotations.NotNull;

/**
 * The descriptors are built with flags that the descriptor constructor drops, so the plain
 * variants differ only by name; the two typed variants also install a file filter.
 */
public final class FileChooserDescriptorFactory {
  private FileChooserDescriptorFactory() {
  }

  @NotNull
  public static FileChooserDescriptor createSingleFileDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  @NotNull
  public static FileChooserDescriptor createSingleFileDescriptor(@NotNull FileType fileType) {
    return createSingleFileDescriptor().withFileFilter(file -> file.getFileType() == fileType);
  }

  @NotNull
  public static FileChooserDescriptor createSingleFileDescriptor(@NotNull String extension) {
    return createSingleFileDescriptor().withFileFilter(file -> extension.equalsIgnoreCase(file.getExtension()));
  }

  @NotNull
  public static FileChooserDescriptor createSingleFileNoJarsDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  @NotNull
  public static FileChooserDescriptor createSingleLocalFileDescriptor() {
    return new FileChooserDescriptor(true, false, true, true, false, false);
  }

  @NotNull
  public static FileChooserDescriptor createSingleFolderDescriptor() {
    return new FileChooserDescriptor(false, true, false, false, false, false);
  }

  @NotNull
  public static FileChooserDescriptor createSingleFileOrFolderDescriptor() {
    return new FileChooserDescriptor(true, true, false, false, false, false);
  }
}
