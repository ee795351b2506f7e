/*
 * Intention that reopens the saved output of a failed tool run: the constructor keeps the title,
 * icon, command line, optional handler and output, and each invoke passes them unchanged to
 * JsqtProcessOutputViewer.show, which builds and shows the dialog.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * Shows what a failed run of a tool printed: the command line, the exit code, the standard output and the error
 * output.
 */
public class JsqtViewProcessOutputAction implements IntentionAction, Iconable {
  @NotNull private final String myTitle;
  @Nullable private final Icon myIcon;
  @NotNull private final GeneralCommandLine myCommandLine;
  @Nullable private final ProcessHandler myProcessHandler;
  @NotNull private final ProcessOutput myProcessOutput;

  /**
   * A null handler only means the viewer cannot report that the process is still running.
   */
  public JsqtViewProcessOutputAction(@NotNull String title,
                                     @Nullable Icon icon,
                                     @NotNull GeneralCommandLine commandLine,
                                     @Nullable ProcessHandler processHandler,
                                     @NotNull ProcessOutput processOutput) {
    myTitle = title;
    myIcon = icon;
    myCommandLine = commandLine;
    myProcessHandler = processHandler;
    myProcessOutput = processOutput;
  }

  @NotNull
  @Override
  public String getText() {
    return "Show details";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    // Same as the text, so all these actions share one family in the intention list.
    return getText();
  }

  @Override
  public Icon getIcon(int flags) {
    return myIcon;
  }

  /**
   * Always offered: the details were captured at construction, so nothing in the editor or file is
   * checked.
   */
  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    JsqtProcessOutputViewer.show(project, myTitle, myIcon, myCommandLine, myProcessHandler, myProcessOutput);
  }

  /**
   * It opens a dialog and edits no document, so it is not run inside a write action.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
