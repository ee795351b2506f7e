// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.include;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.Consumer;
import com.intellij.util.indexing.FileContent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which files a file includes.
 */
public abstract class FileIncludeProvider {
  @NotNull
  public abstract String getId();

  public abstract boolean acceptFile(VirtualFile file);

  public abstract void registerFileTypesUsedForIndexing(@NotNull Consumer<FileType> fileTypeSink);

  @NotNull
  public abstract FileIncludeInfo[] getIncludeInfos(FileContent content);

  @Nullable
  public PsiFileSystemItem resolveIncludedFile(@NotNull FileIncludeInfo info, @NotNull PsiFile context) {
    return null;
  }

  @NotNull
  public String getIncludeName(@NotNull PsiFile file, @NotNull String originalName) {
    return originalName;
  }

  public int getVersion() {
    return 0;
  }
}
