/*
 * Keeps build tool file managers pointing at the right buildfiles when files or directories are
 * renamed or moved by a refactoring. For an element backed by a file or directory, getListener
 * asks each registered JsbtService's file manager whether it tracks that file, or any buildfile
 * strictly inside that directory. It returns a matching adapter for the first service that does.
 * When the refactoring completes or is undone, the adapter resolves the element to a VirtualFile
 * and has every service's file manager swap or refresh its buildfile entries.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.refactoring.listeners.RefactoringElementAdapter;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.RefactoringElementListenerProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtRefactoringElementListenerProvider implements RefactoringElementListenerProvider {
  @Override
  @Nullable
  public RefactoringElementListener getListener(PsiElement element) {
    // Elements with no backing virtual file get no listener.
    final VirtualFile oldBuildfile = PsiUtilBase.asVirtualFile(element);
    if (oldBuildfile == null) return null;
    final Project project = element.getProject();
    // The first service that claims the file or directory decides which adapter is returned; the
    // static update helpers later visit every service regardless.
    for (JsbtService service : JsbtService.EP_NAME.getExtensions()) {
      final JsbtFileManager fileManager = service.getFileManager(project);
      if (oldBuildfile.isDirectory()) {
        if (areBuildfilesFilesInside(fileManager, oldBuildfile)) {
          return new DirectoryRefactoringElementAdapter(oldBuildfile);
        }
      }
      else {
        if (fileManager.containsBuildfile(oldBuildfile)) {
          return new FileRefactoringElementAdapter(oldBuildfile);
        }
      }
    }
    return null;
  }

  /**
   * True if at least one tracked buildfile lies below dir; the strict flag excludes dir itself
   * from matching.
   */
  private static boolean areBuildfilesFilesInside(@NotNull JsbtFileManager manager, @NotNull VirtualFile dir) {
    for (final VirtualFile file: manager.getBuildfiles()) {
      if (VfsUtilCore.isAncestor(dir, file, true)) {
        return true;
      }
    }
    return false;
  }

  private static void update(@NotNull final Project project,
                             @NotNull final VirtualFile oldBuildfile,
                             @NotNull final VirtualFile newBuildfile) {
    for (final JsbtService service : JsbtService.EP_NAME.getExtensions()) {
      final JsbtFileManager fileManager = service.getFileManager(project);
      // Only managers that currently track the old file are changed, which lets undo reuse this
      // method by swapping the two file arguments.
      if (fileManager.containsBuildfile(oldBuildfile)) {
        fileManager.changeBuildfile(oldBuildfile, newBuildfile);
      }
    }
  }

  private static void updateOnDirectoryRenameOrMove(@NotNull Project project, @NotNull VirtualFile newDir) {
    for (JsbtService service : JsbtService.EP_NAME.getExtensions()) {
      final JsbtFileManager fileManager = service.getFileManager(project);
      for (VirtualFile buildfile: fileManager.getBuildfiles()) {
        if (VfsUtilCore.isAncestor(newDir, buildfile, true)) {
          // Each buildfile under the moved directory is passed as both the old and the new file,
          // so the manager keeps its existing entry and handles it as changed.
          fileManager.changeBuildfile(buildfile, buildfile);
        }
      }
    }
  }

  private static class FileRefactoringElementAdapter extends RefactoringElementAdapter {
    private final VirtualFile myOldBuildfile;

    FileRefactoringElementAdapter(@NotNull VirtualFile oldBuildfile) {
      myOldBuildfile = oldBuildfile;
    }

    @Override
    protected void elementRenamedOrMoved(@NotNull PsiElement newElement) {
      final VirtualFile newBuildfile = PsiUtilBase.asVirtualFile(newElement);
      if (newBuildfile != null) {
        update(newElement.getProject(), myOldBuildfile, newBuildfile);
      }
    }

    @Override
    public void undoElementMovedOrRenamed(@NotNull PsiElement newElement, @NotNull String oldQualifiedName) {
      final VirtualFile newBuildfile = PsiUtilBase.asVirtualFile(newElement);
      if (newBuildfile != null) {
        // Undo reverses the roles: the file now behind newElement is replaced by the one recorded
        // before the refactoring.
        update(newElement.getProject(), newBuildfile, myOldBuildfile);
      }
    }
  }

  private static class DirectoryRefactoringElementAdapter extends RefactoringElementAdapter{
    private final VirtualFile myOldDir;

    DirectoryRefactoringElementAdapter(@NotNull VirtualFile oldDir) {
      myOldDir = oldDir;
    }

    @Override
    protected void elementRenamedOrMoved(@NotNull PsiElement newElement) {
      final VirtualFile newDir = PsiUtilBase.asVirtualFile(newElement);
      if (newDir != null) {
        updateOnDirectoryRenameOrMove(newElement.getProject(), newDir);
      }
    }

    @Override
    public void undoElementMovedOrRenamed(@NotNull PsiElement newElement, @NotNull String oldQualifiedName) {
      final VirtualFile newDir = PsiUtilBase.asVirtualFile(newElement);
      if (newDir != null) {
        // Undo refreshes buildfiles under the directory recorded at creation; the resolved newDir
        // only serves to check that the element still maps to a file.
        updateOnDirectoryRenameOrMove(newElement.getProject(), myOldDir);
      }
    }
  }
}
