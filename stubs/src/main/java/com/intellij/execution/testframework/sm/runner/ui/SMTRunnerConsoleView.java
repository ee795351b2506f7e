// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.SMCustomMessagesParsing;
import com.intellij.execution.testframework.sm.runner.GeneralToSMTRunnerEventsConvertor;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Key;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test-run console: a text console with the test tree beside it (only the text part here). The output of the
 * process it is attached to goes through the test events converter of its properties, whose processor tells the
 * listeners of the tests; the rest of the output is printed in the text console.
 */
public class SMTRunnerConsoleView implements ConsoleView {
  private final TestConsoleProperties myProperties;
  private final ConsoleView myConsole;
  private final SMTestProxy.SMRootTestProxy myTestsRoot = new SMTestProxy.SMRootTestProxy();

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
    // Unlike the platform, the inner console is never attached to the process, so plain output
    // reaches it only as uncaptured output from the converter.
    String frameworkName = myProperties.getTestFrameworkName();
    OutputToGeneralTestEventsConverter converter = myProperties instanceof SMCustomMessagesParsing
                                                   ? ((SMCustomMessagesParsing)myProperties).createTestEventsConverter(frameworkName, myProperties)
                                                   : new OutputToGeneralTestEventsConverter(frameworkName, false);
    GeneralToSMTRunnerEventsConvertor processor = new GeneralToSMTRunnerEventsConvertor(myTestsRoot, myConsole);
    converter.setProcessor(processor);
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        processor.onStartTesting();
      }

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        converter.process(event.getText(), outputType);
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        converter.flushBufferOnProcessTermination(event.getExitCode());
      }
    });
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
