// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OutputToGeneralTestEventsConverter {
  private final String myTestFrameworkName;
  private GeneralTestEventsProcessor myProcessor;

  public OutputToGeneralTestEventsConverter(@NotNull String testFrameworkName, boolean stdinSupportEnabled) {
    myTestFrameworkName = testFrameworkName;
  }

  public void setProcessor(@Nullable GeneralTestEventsProcessor processor) {
    myProcessor = processor;
  }

  @Nullable
  protected GeneralTestEventsProcessor getProcessor() {
    return myProcessor;
  }
}
