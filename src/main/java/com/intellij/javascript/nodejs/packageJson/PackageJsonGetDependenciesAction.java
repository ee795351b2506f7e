/*
 * Notification action that runs the dependency install for one package.json. Its label names yarn
 * or npm, depending on whether the project's configured package manager is yarn-like.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.modules.InstallNodeLocalDependenciesAction;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class PackageJsonGetDependenciesAction extends DumbAwareAction {
  private final VirtualFile myPackageJson;
  private final Notification myNotification;

  public PackageJsonGetDependenciesAction(@NotNull Project project,
                                          @NotNull VirtualFile packageJson,
                                          @NotNull Notification notification) {
    myPackageJson = packageJson;
    myNotification = notification;
    // The label is fixed at construction, so a later change of package manager does not relabel an
    // existing action.
    NodePackageRef npmPkgRef = NpmManager.getInstance(project).getPackageRef();
    boolean isYarnAlike = NpmUtil.isYarnAlikePackageRef(npmPkgRef);
    String cmdName = isYarnAlike ? "yarn" : "npm";
    String optionValue = NpmCommand.INSTALL.getCliOption(isYarnAlike);
    getTemplatePresentation().setText("Run '" + cmdName + " " + optionValue + "'");
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    // Always enabled and visible, without checking the event's context.
    presentation.setEnabledAndVisible(true);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Expires the notification first, so it is dismissed even when the event carries no project.
    myNotification.expire();
    Project project = e.getProject();
    if (project != null) {
      InstallNodeLocalDependenciesAction.runAndShowConsole(project, myPackageJson);
    }
  }
}
