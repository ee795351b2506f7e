/*
 * Only servers already in the manager's map are terminated; the action never creates servers. Both
 * update and actionPerformed handle a missing project or manager without failing.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Restarts every running Flow server of the project, for example after flow was updated or a
 * server got stuck, and then highlights the files again.
 */
public class FlowJSRestartAllServersAction extends AnAction {
  public FlowJSRestartAllServersAction() {
    super("Restart Flow Servers", "Restart all Flow servers of the project", null);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    FlowJSServerManager manager = project != null ? FlowJSServerManager.getInstance(project) : null;
    // The action is hidden as well as disabled when there is no project, no manager service, or no
    // server started yet.
    setEnabledAndVisible(e.getPresentation(), manager != null && !manager.getAllServers().isEmpty());
  }

  /**
   * Protected, so a subclass can change how the enabled state is shown.
   */
  protected void setEnabledAndVisible(@NotNull Presentation presentation, boolean enable) {
    presentation.setEnabledAndVisible(enable);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    FlowJSServerManager manager = project != null ? FlowJSServerManager.getInstance(project) : null;
    if (manager == null) return;
    // getAllServers returns a copy, so the loop does not walk the live concurrent map.
    for (FlowJSServerService server : manager.getAllServers()) {
      server.terminateStartedProcess(false);
    }
    // Restarting the daemon throws away the current analysis results, so open files are analysed
    // again.
    DaemonCodeAnalyzer.getInstance(project).restart();
  }
}
