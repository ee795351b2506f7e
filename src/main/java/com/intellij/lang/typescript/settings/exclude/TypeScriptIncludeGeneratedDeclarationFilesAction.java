/*
 * Editor action that turns off exclusion of generated declaration files. update shows and enables
 * it only when the context file's name ends with getFileExtension(), declaration-file exclusion is
 * on, and the file's canonical path is among the manager's excluded paths. actionPerformed checks
 * the same condition again, clears the setting and asks the manager to update the project.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptIncludeGeneratedDeclarationFilesAction extends AnAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    // The condition is checked again because the context may have changed since the last update
    // call.
    if (project != null && isFileExclude(e)) {
      TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(project);
      if (manager == null) {
        return;
      }
      manager.setExcludeDeclarationFiles(false);
      manager.updateProject();
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(isFileExclude(e));
  }

  @Nullable
  private static VirtualFile getFile(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return null;
    DataContext context = e.getDataContext();
    return context.getData(CommonDataKeys.VIRTUAL_FILE);
  }

  private boolean isFileExclude(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    VirtualFile file = getFile(e);
    if (file == null) {
      return false;
    }

    if (!file.getName().endsWith(getFileExtension())) {
      return false;
    }

    assert project != null;
    TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(project);
    if (manager == null || !manager.isExcludeDeclarationFiles()) return false;
    Collection<String> paths = manager.getExcludedPaths();
    // Paths are compared as plain strings against the file's canonical path; copying into a
    // HashSet makes the lookup a hash lookup rather than a scan.
    return !paths.isEmpty() && new HashSet<>(paths).contains(file.getCanonicalPath());
  }

  @NotNull
  protected String getFileExtension() {
    return ".d.ts";
  }
}
