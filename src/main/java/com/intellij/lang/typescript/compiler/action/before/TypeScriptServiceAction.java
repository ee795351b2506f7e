/*
 * A toggle for the project's TypeScript language service setting, the same setting that decides
 * whether the before-run compile task is created and runs. Switching it writes the setting first,
 * then restarts the compiler services inside a write action.
 */
package com.intellij.lang.typescript.compiler.action.before;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

public class TypeScriptServiceAction extends ToggleAction {

  public TypeScriptServiceAction() {
    super(JSBundle.message("typescript.use.service.configurable.options.enable"), null,
          JavaScriptLanguageIcons.Typescript.TypeScript_Compiler);
  }

  @Override
  public boolean isSelected(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    // With no project in the event, the toggle shows as unselected.
    if (project == null) return false;
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    return settings.useService();
  }

  @Override
  public void setSelected(@NotNull AnActionEvent e, boolean state) {
    Project project = e.getProject();
    // Without a project there is no setting to change, so the call does nothing.
    if (project == null) return;
    TypeScriptCompilerSettings.getSettings(project).setUseService(state);
    WriteAction.run(() -> TypeScriptCompilerService.restartServices(project));
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Project project = e.getProject();
    // The action is disabled without a project. Otherwise it is enabled, and super.update
    // refreshes the selected state from isSelected.
    if (project == null) {
      presentation.setEnabled(false);
      return;
    }
    presentation.setEnabled(true);
    super.update(e);
  }
}
