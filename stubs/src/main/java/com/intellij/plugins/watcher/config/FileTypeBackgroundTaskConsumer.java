// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.plugins.watcher.config;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * A watcher task kind for the files of one file type.
 */
public abstract class FileTypeBackgroundTaskConsumer extends BackgroundTaskConsumer {
  private final FileType myFileType;

  protected FileTypeBackgroundTaskConsumer(@NotNull FileType fileType) {
    myFileType = fileType;
  }

  @NotNull
  public FileType getFileType() {
    return myFileType;
  }

  @Override
  public boolean isAvailable(@NotNull PsiFile file) {
    return file.getFileType() == myFileType;
  }
}
