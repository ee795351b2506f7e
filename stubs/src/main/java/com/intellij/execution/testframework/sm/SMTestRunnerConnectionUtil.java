// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import org.jetbrains.annotations.NotNull;

public final class SMTestRunnerConnectionUtil {
  private SMTestRunnerConnectionUtil() {
  }

  /**
   * Ignores testFrameworkName, which the platform uses for its test view.
   */
  @NotNull
  public static SMTRunnerConsoleView createConsole(@NotNull String testFrameworkName, @NotNull TestConsoleProperties consoleProperties) {
    return new SMTRunnerConsoleView(consoleProperties, new ConsoleViewImpl(consoleProperties.getProject(), true));
  }
}
