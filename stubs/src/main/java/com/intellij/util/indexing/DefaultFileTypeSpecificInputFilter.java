// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Accepts the files of the given file types.
 */
public class DefaultFileTypeSpecificInputFilter implements FileBasedIndex.InputFilter {
  private final Set<FileType> myFileTypes;

  public DefaultFileTypeSpecificInputFilter(@NotNull FileType... fileTypes) {
    myFileTypes = new HashSet<>(Arrays.asList(fileTypes));
  }

  public DefaultFileTypeSpecificInputFilter(@NotNull Collection<? extends FileType> fileTypes) {
    myFileTypes = new HashSet<>(fileTypes);
  }

  @Override
  public boolean acceptInput(@NotNull VirtualFile file) {
    return myFileTypes.contains(file.getFileType());
  }
}
