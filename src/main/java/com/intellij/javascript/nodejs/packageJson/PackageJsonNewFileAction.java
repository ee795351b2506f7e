/*
 * Creates a package.json in the single directory selected in the IDE view. update shows the action
 * only when exactly one valid directory is selected and it has no package.json child.
 * actionPerformed looks the directory up again and logs runtime failures instead of propagating
 * them.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.ide.IdeView;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonNewFileAction extends AnAction implements DumbAware {
  private static final Logger LOG = Logger.getInstance(PackageJsonNewFileAction.class);

  public PackageJsonNewFileAction() {
    super("package.json File", "Creates a package.json file", JavaScriptLanguageIcons.Nodejs.Nodejs);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    PsiDirectory directory = getPsiDirectory(e);
    // The directory can become invalid between update and this call, so it is checked again.
    if (directory == null || !directory.isValid()) {
      return;
    }
    try {
      PackageJsonUtil.createPackageJson(directory, true);
    }
    catch (RuntimeException ex) {
      // Logged as an error, so a failure is reported instead of being thrown back to the action
      // system.
      LOG.error("Cannot create package.json", ex);
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    boolean enabled = false;
    Project project = e.getProject();
    if (project != null) {
      PsiDirectory directory = getPsiDirectory(e);
      if (directory != null && directory.isValid()) {
        VirtualFile virtualDirectory = directory.getVirtualFile();
        // findChild checks only direct children; a package.json in a subdirectory does not disable
        // the action.
        enabled = virtualDirectory.isValid() && virtualDirectory.isDirectory()
                  && virtualDirectory.findChild("package.json") == null;
      }
    }
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Nullable
  private static PsiDirectory getPsiDirectory(AnActionEvent e) {
    DataContext context = e.getDataContext();
    IdeView view = LangDataKeys.IDE_VIEW.getData(context);
    if (view == null) {
      return null;
    }
    PsiDirectory[] directories = view.getDirectories();
    // Zero or several selected directories yield null, which hides the action in update.
    return directories.length == 1 ? directories[0] : null;
  }
}
