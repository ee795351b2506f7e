/*
 * Formats what a finished or stopped process printed into one text and shows it read-only in a
 * modal dialog. show builds the text with buildText, which writes the command and working
 * directory, then at most one status line, then both output streams through appendOutput;
 * OutputDialog only displays that string, with an optional icon beside it.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows in a dialog what a run of a tool printed: the command line (when known), how it ended, the standard output
 * and the error output.
 */
public final class JsqtProcessOutputViewer {
  /**
   * Only the static methods are used; no instances are made.
   */
  private JsqtProcessOutputViewer() {
  }

  public static void show(@Nullable Project project,
                          @NotNull String title,
                          @Nullable Icon icon,
                          @Nullable GeneralCommandLine commandLine,
                          @Nullable ProcessHandler processHandler,
                          @NotNull ProcessOutput output) {
    new OutputDialog(project, title, icon, buildText(commandLine, processHandler, output)).show();
  }

  @NotNull
  private static String buildText(@Nullable GeneralCommandLine commandLine,
                          @Nullable ProcessHandler processHandler,
                          @NotNull ProcessOutput output) {
    StringBuilder text = new StringBuilder();
    if (commandLine != null) {
      text.append("Command: ").append(commandLine.getCommandLineString()).append('\n');
      if (commandLine.getWorkDirectory() != null) {
        text.append("Working directory: ").append(commandLine.getWorkDirectory().getPath()).append('\n');
      }
    }
    // At most one status line is written: a timeout wins over an exit code, and "still running"
    // appears only when neither is known and a non-null handler reports the process not
    // terminated.
    if (output.isTimeout()) {
      text.append("The process was stopped: it did not finish in time\n");
    }
    else if (output.isExitCodeSet()) {
      text.append("Exit code: ").append(output.getExitCode()).append('\n');
    }
    else if (processHandler != null && !processHandler.isProcessTerminated()) {
      text.append("The process is still running\n");
    }
    appendOutput(text, "Standard output", output.getStdout());
    appendOutput(text, "Standard error", output.getStderr());
    return text.toString();
  }

  /**
   * Each section starts with a blank line. For name "Standard output", empty output gives
   * "Standard output: (empty)", while "abc" gives the name line, then "abc" and a newline added
   * because the text did not end with one.
   */
  private static void appendOutput(@NotNull StringBuilder text, @NotNull String name, @NotNull String output) {
    text.append('\n').append(name).append(':');
    text.append(output.isEmpty() ? " (empty)\n" : "\n" + output);
    if (!output.isEmpty() && !output.endsWith("\n")) {
      text.append('\n');
    }
  }

  private static final class OutputDialog extends DialogWrapper {
    @Nullable private final Icon myIcon;
    @NotNull private final String myText;

    /**
     * The fields must be set before init(), because init() builds the content through
     * createCenterPanel, which reads them.
     */
    private OutputDialog(@Nullable Project project, @NotNull String title, @Nullable Icon icon, @NotNull String text) {
      super(project);
      myIcon = icon;
      myText = text;
      setTitle(title);
      init();
    }

    @Override
    protected JComponent createCenterPanel() {
      JTextArea textArea = new JTextArea(myText);
      textArea.setEditable(false);
      JBScrollPane scrollPane = new JBScrollPane(textArea);
      scrollPane.setPreferredSize(new Dimension(700, 400));
      // Without an icon the scroll pane is the whole content; with one, the icon sits to its left
      // with an 8-pixel gap.
      if (myIcon == null) {
        return scrollPane;
      }
      JPanel panel = new JPanel(new BorderLayout(8, 0));
      panel.add(new JLabel(myIcon), BorderLayout.WEST);
      panel.add(scrollPane, BorderLayout.CENTER);
      return panel;
    }
  }
}
