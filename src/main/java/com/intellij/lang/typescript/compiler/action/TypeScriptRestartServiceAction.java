/*
 * Restarts the TypeScript services of the current project. update shows and enables the action
 * only for a project that is neither the default template nor disposed and whose settings turn the
 * service on. actionPerformed then hands the project to TypeScriptCompilerService.restartServices.
 * Being DumbAware, the action stays usable while indexes are built.
 */
package com.intellij.lang.typescript.compiler.action;

import com.intellij.icons.AllIcons;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Stops the processes of the TypeScript services of the project; they start again, with the current settings and
 * files, on the next request.
 */
public class TypeScriptRestartServiceAction extends AnAction implements DumbAware {
  public TypeScriptRestartServiceAction() {
    super("Restart TypeScript Service", "Restart the TypeScript language service", AllIcons.Actions.ForceRefresh);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    // Without a project, or with the service off, the action is hidden, not just disabled.
    setEnableAndVisible(e.getPresentation(), project != null && TypeScriptLanguageServiceUtil.isServiceEnabled(project));
  }

  protected void setEnableAndVisible(Presentation p, boolean isEnable) {
    p.setEnabledAndVisible(isEnable);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    // The project can be closed between update and the click, and a disposed one is left alone.
    if (project == null || project.isDisposed()) {
      return;
    }
    TypeScriptCompilerService.restartServices(project);
  }
}
