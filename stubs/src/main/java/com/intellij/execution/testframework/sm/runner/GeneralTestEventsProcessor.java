// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.openapi.util.Key;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the events of a test run, as its converter reads them from the process, into the tests of the run.
 */
public abstract class GeneralTestEventsProcessor {
  protected final List<SMTRunnerEventsListener> myListenerAdapters = new CopyOnWriteArrayList<>();

  public void addEventsListener(@NotNull SMTRunnerEventsListener listener) {
    myListenerAdapters.add(listener);
  }

  public abstract void onStartTesting();

  public abstract void onSuiteStarted(@NotNull String name, @Nullable String locationUrl);

  public abstract void onSuiteFinished(@NotNull String name);

  public abstract void onTestStarted(@NotNull String name, @Nullable String locationUrl);

  public abstract void onTestFailure(@NotNull String name, @NotNull String message, @Nullable String stacktrace, boolean testError);

  public abstract void onTestIgnored(@NotNull String name, @NotNull String comment);

  public abstract void onTestFinished(@NotNull String name);

  public abstract void onUncapturedOutput(@NotNull String text, @NotNull Key outputType);

  public abstract void onFinishTesting();
}
