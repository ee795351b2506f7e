package com.intellij.lang.javascript.index;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;

import org.jetbrains.annotations.NotNull;

/**
 * Adds file types whose script content is indexed like JavaScript files (e.g. templates of
 * frameworks).
 */
public interface IndexedFileTypeProvider {
  /**
   * Implementations are registered under this name, so changing it leaves registered providers
   * unused.
   */
  ExtensionPointName<IndexedFileTypeProvider> EP_NAME = ExtensionPointName.create("JavaScript.indexedFileTypeProvider");

  @NotNull
  FileType[] getFileTypesToIndex();
}
