// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Key;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells the listeners the events of a test run, each with its test or suite; other output is printed in the console.
 */
public class GeneralToSMTRunnerEventsConvertor extends GeneralTestEventsProcessor {
  private final SMTestProxy.SMRootTestProxy myRoot;
  private final ConsoleView myConsole;
  private final Deque<SMTestProxy> mySuites = new ArrayDeque<>();
  private final Map<String, SMTestProxy> myRunningTests = new HashMap<>();

  public GeneralToSMTRunnerEventsConvertor(@NotNull SMTestProxy.SMRootTestProxy root, @NotNull ConsoleView console) {
    myRoot = root;
    myConsole = console;
  }

  @Override
  public void onStartTesting() {
    myListenerAdapters.forEach(listener -> listener.onTestingStarted(myRoot));
  }

  @Override
  public void onSuiteStarted(@NotNull String name, @Nullable String locationUrl) {
    // The host adds each new suite and test as a child of the current suite; this code attaches no
    // proxy to the root or to any suite.
    SMTestProxy suite = new SMTestProxy(name, true, locationUrl);
    mySuites.push(suite);
    myListenerAdapters.forEach(listener -> listener.onSuiteStarted(suite));
  }

  @Override
  public void onSuiteFinished(@NotNull String name) {
    SMTestProxy suite = mySuites.peek();
    if (suite != null && suite.getName().equals(name)) {
      mySuites.pop();
      myListenerAdapters.forEach(listener -> listener.onSuiteFinished(suite));
    }
  }

  @Override
  public void onTestStarted(@NotNull String name, @Nullable String locationUrl) {
    SMTestProxy test = new SMTestProxy(name, false, locationUrl);
    myRunningTests.put(name, test);
    myListenerAdapters.forEach(listener -> listener.onTestStarted(test));
  }

  @Override
  public void onTestFailure(@NotNull String name, @NotNull String message, @Nullable String stacktrace, boolean testError) {
    SMTestProxy test = myRunningTests.get(name);
    if (test != null) {
      test.setTestFailed(message, stacktrace, testError);
      myListenerAdapters.forEach(listener -> listener.onTestFailed(test));
    }
  }

  @Override
  public void onTestIgnored(@NotNull String name, @NotNull String comment) {
    SMTestProxy test = myRunningTests.get(name);
    if (test != null) {
      test.setTestIgnored(comment);
      myListenerAdapters.forEach(listener -> listener.onTestIgnored(test));
    }
  }

  @Override
  public void onTestFinished(@NotNull String name) {
    SMTestProxy test = myRunningTests.remove(name);
    if (test != null) {
      test.setFinished();
      myListenerAdapters.forEach(listener -> listener.onTestFinished(test));
    }
  }

  @Override
  public void onUncapturedOutput(@NotNull String text, @NotNull Key outputType) {
    myConsole.print(text, ConsoleViewContentType.getConsoleViewType(outputType));
  }

  @Override
  public void onFinishTesting() {
    myListenerAdapters.forEach(listener -> listener.onTestingFinished(myRoot));
  }
}
