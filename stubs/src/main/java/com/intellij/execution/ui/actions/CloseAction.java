// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.ui.actions;

import com.intellij.execution.Executor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class CloseAction extends AnAction {
  private final Executor myExecutor;
  private RunContentDescriptor myContentDescriptor;
  private final Project myProject;

  public CloseAction(Executor executor, RunContentDescriptor contentDescriptor, Project project) {
    myExecutor = executor;
    myContentDescriptor = contentDescriptor;
    myProject = project;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // The IDE also removes this run tab first.
    myContentDescriptor = null;
  }
}
