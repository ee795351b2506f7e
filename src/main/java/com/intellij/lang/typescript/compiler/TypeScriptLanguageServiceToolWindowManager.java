package com.intellij.lang.typescript.compiler;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The "TypeScript" tool window: the errors of the current file (or of its whole project, as the settings choose)
 * and the console of the service, with the actions to restart the service and to compile.
 */
public class TypeScriptLanguageServiceToolWindowManager extends JSLanguageServiceToolWindowManager {
  private static final String TOOL_WINDOW_NAME = "TypeScript";
  private static final String HELP_ID = "reference.toolWindows.typescript";

  @NotNull private final TypeScriptCompilerSettings mySettings;

  public TypeScriptLanguageServiceToolWindowManager(@NotNull Project project,
                                                    @NotNull AnAction restartServiceAction,
                                                    @NotNull TypeScriptCompilerSettings settings) {
    super(project, TOOL_WINDOW_NAME, HELP_ID, JavaScriptLanguageIcons.Typescript.TypeScript_Compiler,
          restartServiceAction, new TypeScriptCompileCurrentFileAction(project), new TypeScriptCompileAction());
    mySettings = settings;
  }

  @Override
  protected AnAction @NotNull [] getErrorPanelRightActions(boolean all) {
    // When the panel already shows all errors, no toggle is offered.
    if (all) {
      return AnAction.EMPTY_ARRAY;
    }
    return new AnAction[]{new ShowProjectErrorsAction()};
  }

  /**
   * Switches the errors panel between the errors of the current file and those of its whole project; the files
   * are highlighted again to fill it.
   */
  private class ShowProjectErrorsAction extends ToggleAction {
    ShowProjectErrorsAction() {
      super("Show Project Errors", "Show the errors of the whole project of the current file", null);
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent e) {
      return mySettings.isShowAllProjectErrors();
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean state) {
      // Order matters. The setting changes first; the panel is then cleared so that errors from
      // the old scope are not left in it; the restart highlights again under the new setting and
      // refills the panel.
      mySettings.setShowAllProjectErrors(state);
      cleanErrorsPanel();
      DaemonCodeAnalyzer.getInstance(myProject).restart();
    }
  }
}
