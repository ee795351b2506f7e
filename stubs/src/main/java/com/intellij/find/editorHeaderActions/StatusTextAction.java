// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find.editorHeaderActions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

/**
 * The place of the search bar's status text; it does nothing when performed.
 */
public class StatusTextAction extends AnAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
