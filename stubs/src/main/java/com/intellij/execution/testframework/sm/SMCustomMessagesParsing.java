// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import org.jetbrains.annotations.NotNull;

public interface SMCustomMessagesParsing {
  OutputToGeneralTestEventsConverter createTestEventsConverter(@NotNull String testFrameworkName,
                                                               @NotNull TestConsoleProperties consoleProperties);
}
