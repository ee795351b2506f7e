// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Gives file references of some files their contexts and quick fixes.
 */
public abstract class FileReferenceHelper {
  @Nullable
  public static PsiFileSystemItem getPsiFileSystemItem(@NotNull PsiManager psiManager, @NotNull VirtualFile file) {
    return file.isDirectory() ? psiManager.findDirectory(file) : psiManager.findFile(file);
  }

  @Nullable
  protected static PsiFileSystemItem getPsiFileSystemItem(@NotNull Project project, @NotNull VirtualFile file) {
    return getPsiFileSystemItem(PsiManager.getInstance(project), file);
  }

  public abstract boolean isMine(Project project, @NotNull VirtualFile file);

  @NotNull
  public abstract Collection<PsiFileSystemItem> getContexts(Project project, @NotNull VirtualFile file);

  @NotNull
  public List<? extends LocalQuickFix> registerFixes(FileReference reference) {
    return Collections.emptyList();
  }
}
