// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find.editorHeaderActions;

import com.intellij.find.FindManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Switches case-sensitive search of the project's find-in-file settings.
 */
public class ToggleMatchCase extends ToggleAction {
  @Override
  public boolean isSelected(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    return project != null && FindManager.getInstance(project).getFindInFileModel().isCaseSensitive();
  }

  /**
   * IntelliJ toggles the open search session's find model; this stub changes the project's
   * find-in-file model.
   */
  @Override
  public void setSelected(@NotNull AnActionEvent e, boolean state) {
    Project project = e.getProject();
    if (project != null) FindManager.getInstance(project).getFindInFileModel().setCaseSensitive(state);
  }
}
