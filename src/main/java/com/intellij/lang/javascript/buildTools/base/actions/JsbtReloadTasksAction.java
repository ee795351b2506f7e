/*
 * Reloads the tasks of every build file in the task tree view. The action is named by the view's
 * service and bound to the active keymap's "Synchronize" shortcuts. It is disabled while a reload
 * is already running.
 */
package com.intellij.lang.javascript.buildTools.base.actions;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;

public class JsbtReloadTasksAction extends AnAction implements DumbAware {
  private final JsbtTaskTreeView myTaskTreeView;

  public JsbtReloadTasksAction(@NotNull JsbtTaskTreeView taskTreeView) {
    super(getText(taskTreeView), null, AllIcons.Actions.Refresh);
    setShortcutSet(KeymapUtil.getActiveKeymapShortcuts("Synchronize"));
    myTaskTreeView = taskTreeView;
  }

  @NotNull
  private static String getText(@NotNull JsbtTaskTreeView taskTreeView) {
    return taskTreeView.getService().getReloadTasksActionName();
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabled(!myTaskTreeView.isReloading());
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Checks the reloading flag again, because the state can change between update and the actual
    // invocation.
    if (!myTaskTreeView.isReloading()) {
      myTaskTreeView.reloadTasksForAllBuildfiles(false, false);
    }
  }
}
