package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiFile;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import java.awt.Dimension;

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
    return getText();
  }

  @Override
  public Icon getIcon(int flags) {
    return myIcon;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    new OutputDialog(project).show();
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @NotNull
  private String buildText() {
    StringBuilder text = new StringBuilder();
    text.append("Command: ").append(myCommandLine.getCommandLineString()).append('\n');
    if (myCommandLine.getWorkDirectory() != null) {
      text.append("Working directory: ").append(myCommandLine.getWorkDirectory().getPath()).append('\n');
    }
    if (myProcessOutput.isTimeout()) {
      text.append("The process was stopped: it did not finish in time\n");
    }
    else if (myProcessOutput.isExitCodeSet()) {
      text.append("Exit code: ").append(myProcessOutput.getExitCode()).append('\n');
    }
    else if (myProcessHandler != null && !myProcessHandler.isProcessTerminated()) {
      text.append("The process is still running\n");
    }
    appendOutput(text, "Standard output", myProcessOutput.getStdout());
    appendOutput(text, "Standard error", myProcessOutput.getStderr());
    return text.toString();
  }

  private static void appendOutput(@NotNull StringBuilder text, @NotNull String name, @NotNull String output) {
    text.append('\n').append(name).append(':');
    text.append(output.isEmpty() ? " (empty)\n" : "\n" + output);
    if (!output.isEmpty() && !output.endsWith("\n")) {
      text.append('\n');
    }
  }

  private class OutputDialog extends DialogWrapper {
    OutputDialog(@NotNull Project project) {
      super(project);
      setTitle(myTitle);
      init();
    }

    @Override
    protected JComponent createCenterPanel() {
      JTextArea textArea = new JTextArea(buildText());
      textArea.setEditable(false);
      JBScrollPane scrollPane = new JBScrollPane(textArea);
      scrollPane.setPreferredSize(new Dimension(700, 400));
      return scrollPane;
    }
  }
}
