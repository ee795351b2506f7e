// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner;

import org.jetbrains.annotations.NotNull;

public interface SMTRunnerEventsListener {
  void onTestingStarted(@NotNull SMTestProxy.SMRootTestProxy testsRoot);

  void onTestingFinished(@NotNull SMTestProxy.SMRootTestProxy testsRoot);

  void onTestStarted(@NotNull SMTestProxy test);

  void onTestFinished(@NotNull SMTestProxy test);

  void onTestFailed(@NotNull SMTestProxy test);

  void onTestIgnored(@NotNull SMTestProxy test);

  void onSuiteStarted(@NotNull SMTestProxy suite);

  void onSuiteFinished(@NotNull SMTestProxy suite);
}
