// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface FileContent extends UserDataHolder {
  @NotNull
  FileType getFileType();

  @NotNull
  VirtualFile getFile();

  @NotNull
  String getFileName();

  Project getProject();

  @NotNull
  CharSequence getContentAsText();

  @NotNull
  PsiFile getPsiFile();
}
