// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A directory of the project.
 */
public interface PsiDirectory extends PsiFileSystemItem {
  PsiDirectory[] EMPTY_ARRAY = new PsiDirectory[0];

  @Override
  @NotNull
  VirtualFile getVirtualFile();

  @Nullable
  PsiDirectory getParentDirectory();

  @Override
  @Nullable
  PsiDirectory getParent();

  @NotNull
  PsiDirectory[] getSubdirectories();

  @NotNull
  PsiFile[] getFiles();

  @Nullable
  PsiDirectory findSubdirectory(@NonNls @NotNull String name);

  @Nullable
  PsiFile findFile(@NonNls @NotNull String name);

  @NotNull
  PsiDirectory createSubdirectory(@NotNull String name) throws IncorrectOperationException;

  @NotNull
  PsiFile createFile(@NotNull @NonNls String name) throws IncorrectOperationException;

  void checkCreateFile(@NotNull String name) throws IncorrectOperationException;
}
