// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.terminal;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A console that shows a process's output as a terminal would; the text is kept in a plain console here.
 */
public class TerminalExecutionConsole implements ConsoleView {
  private final ConsoleView myConsole;
  private boolean myEnterKeyDefaultCodeEnabled;

  public TerminalExecutionConsole(@NotNull Project project, @Nullable ProcessHandler processHandler) {
    myConsole = new ConsoleViewImpl(project, true);
    if (processHandler != null) {
      attachToProcess(processHandler);
    }
  }

  /**
   * Whether the handler's process can be shown in a terminal: no terminal is available here.
   */
  public static boolean isAcceptable(@NotNull ProcessHandler processHandler) {
    // Always false here, while the host accepts handlers whose process runs in a pseudo-terminal.
    return false;
  }

  @NotNull
  public TerminalExecutionConsole withEnterKeyDefaultCodeEnabled(boolean enterKeyDefaultCodeEnabled) {
    // The flag is stored but read nowhere in this stub, so Enter handling does not change.
    myEnterKeyDefaultCodeEnabled = enterKeyDefaultCodeEnabled;
    return this;
  }

  public AnAction @NotNull [] detachConsoleActions(boolean prependSeparatorIfNonEmpty) {
    return AnAction.EMPTY_ARRAY;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    myConsole.print(text, contentType);
  }

  @Override
  public void clear() {
    myConsole.clear();
  }

  @Override
  public void attachToProcess(@NotNull ProcessHandler processHandler) {
    myConsole.attachToProcess(processHandler);
  }

  @Override
  public void addMessageFilter(@NotNull Filter filter) {
    myConsole.addMessageFilter(filter);
  }

  @Override
  public void printHyperlink(@NotNull String hyperlinkText, @Nullable HyperlinkInfo info) {
    myConsole.printHyperlink(hyperlinkText, info);
  }

  @Override
  public int getContentSize() {
    return myConsole.getContentSize();
  }

  @Override
  public AnAction @NotNull [] createConsoleActions() {
    return AnAction.EMPTY_ARRAY;
  }

  @Override
  public JComponent getComponent() {
    return myConsole.getComponent();
  }

  @Override
  public JComponent getPreferredFocusableComponent() {
    return myConsole.getPreferredFocusableComponent();
  }

  @Override
  public void dispose() {
    myConsole.dispose();
  }
}
