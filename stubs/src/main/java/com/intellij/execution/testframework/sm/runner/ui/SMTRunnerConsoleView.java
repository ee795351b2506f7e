// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test-run console: a text console with the test tree beside it (only the text part here).
 */
public class SMTRunnerConsoleView implements ConsoleView {
  private final TestConsoleProperties myProperties;
  private final ConsoleView myConsole;

  public SMTRunnerConsoleView(@NotNull TestConsoleProperties consoleProperties, @NotNull ConsoleView console) {
    myProperties = consoleProperties;
    myConsole = console;
  }

  @NotNull
  public TestConsoleProperties getProperties() {
    return myProperties;
  }

  @NotNull
  public ConsoleView getConsole() {
    return myConsole;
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
    return myConsole.createConsoleActions();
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
