/*
 * An abstract action, one per build-tool service, shown only for a valid, non-directory file that
 * the service accepts as a build file. Running it adds the file to the service's file manager and
 * then shows the service's tool window. actionPerformed repeats every check from update and does
 * nothing if any of them fails.
 */
package com.intellij.lang.javascript.buildTools.base.actions;

import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class JsbtShowTasksAction extends AnAction implements DumbAware {

  private final JsbtService myService;

  public JsbtShowTasksAction(@NotNull JsbtService service) {
    // The label is "Show " followed by the service's menu display name.
    super("Show " + service.getMenuItemDisplayName(), null, service.getIcon());
    myService = service;
  }

  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
    boolean ok = project != null && file != null && file.isValid() && !file.isDirectory() && myService.isBuildfile(file);
    e.getPresentation().setEnabledAndVisible(ok);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
    if (project == null || file == null || !file.isValid() || file.isDirectory() || !myService.isBuildfile(file)) {
      return;
    }
    // The file is registered before the tool window is shown.
    myService.getFileManager(project).addBuildfile(file);
    myService.getToolWindowManager(project).show(true);
  }
}
