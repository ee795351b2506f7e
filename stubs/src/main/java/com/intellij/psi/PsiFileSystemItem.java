// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.PsiElementProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file or a directory.
 */
public interface PsiFileSystemItem extends PsiNamedElement, NavigatablePsiElement {
  @Override
  @NotNull
  String getName();

  boolean isDirectory();

  @Override
  @Nullable
  PsiFileSystemItem getParent();

  VirtualFile getVirtualFile();

  boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor);
}
