// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.FileASTNode;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * The tree of one file's text in one language.
 */
public interface PsiFile extends PsiFileSystemItem {
  PsiFile[] EMPTY_ARRAY = new PsiFile[0];

  @Override
  VirtualFile getVirtualFile();

  PsiDirectory getContainingDirectory();

  @Override
  PsiDirectory getParent();

  long getModificationStamp();

  @NotNull
  PsiFile getOriginalFile();

  @NotNull
  FileType getFileType();

  @NotNull
  PsiFile[] getPsiRoots();

  @NotNull
  FileViewProvider getViewProvider();

  @Override
  FileASTNode getNode();

  void subtreeChanged();
}
