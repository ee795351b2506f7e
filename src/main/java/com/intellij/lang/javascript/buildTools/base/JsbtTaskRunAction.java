/*
 * Runs one set of build tool tasks as an action whose text names the set and the service's
 * description. The project is held only weakly, and the action is enabled and visible only for the
 * same project. When invoked, it hands the set to JsbtExecutor with the executor taken from the
 * Run Anything data context, falling back to the default run executor. Equality and hash depend
 * only on the task set.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.ide.actions.runAnything.RunAnythingAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtTaskRunAction extends DumbAwareAction {

  /**
   * Held weakly so the action does not keep a closed project alive; get() may then return null.
   */
  private final WeakReference<Project> myProject;
  private final JsbtService myService;
  private final JsbtTaskSet myTaskSet;

  public JsbtTaskRunAction(@NotNull Project project, @NotNull JsbtService service, @NotNull JsbtTaskSet taskSet) {
    super(null, null, service.getIcon());
    Presentation templatePresentation = getTemplatePresentation();
    templatePresentation.setText("Run '" + taskSet.getName() + "' " + service.getSearchEverywhereDescription(), false);
    myProject = new WeakReference<>(project);
    myService = service;
    myTaskSet = taskSet;
  }

  @Nullable
  public Project getProject() {
    return myProject.get();
  }

  @NotNull
  public JsbtTaskSet getTaskSet() {
    return myTaskSet;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project taskProject = myProject.get();
    // If the project has been collected, taskProject is null, and the action then shows only for
    // events that also have no project.
    e.getPresentation().setEnabledAndVisible(e.getProject() == taskProject);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project taskProject = myProject.get();
    // A collected project is checked here as well, so a null project is never passed to the
    // executor.
    if (taskProject == null) {
      return;
    }
    // only run for the project this action was created for
    if (e.getProject() != taskProject) {
      return;
    }
    // Run Anything may put a chosen executor in the data context; when it is absent,
    // ObjectUtils.notNull substitutes the default run executor.
    Executor executor = e.getDataContext().getData(RunAnythingAction.EXECUTOR_KEY);
    executor = ObjectUtils.notNull(executor, DefaultRunExecutor.getRunExecutorInstance());
    new JsbtExecutor(taskProject, myService, myTaskSet).execute(executor);
  }

  /**
   * Project and service are ignored, so two actions for equal task sets are equal even when built
   * for different projects.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JsbtTaskRunAction action = (JsbtTaskRunAction)o;
    return Objects.equals(myTaskSet, action.myTaskSet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myTaskSet);
  }

  public void setIcon(@Nullable Icon icon) {
    getTemplatePresentation().setIcon(icon);
  }
}
