// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner;

import org.jetbrains.annotations.NotNull;

public class SMTRunnerEventsAdapter implements SMTRunnerEventsListener {
  @Override
  public void onTestingStarted(@NotNull SMTestProxy.SMRootTestProxy testsRoot) {
  }

  @Override
  public void onTestingFinished(@NotNull SMTestProxy.SMRootTestProxy testsRoot) {
  }

  @Override
  public void onTestStarted(@NotNull SMTestProxy test) {
  }

  @Override
  public void onTestFinished(@NotNull SMTestProxy test) {
  }

  @Override
  public void onTestFailed(@NotNull SMTestProxy test) {
  }

  @Override
  public void onTestIgnored(@NotNull SMTestProxy test) {
  }

  @Override
  public void onSuiteStarted(@NotNull SMTestProxy suite) {
  }

  @Override
  public void onSuiteFinished(@NotNull SMTestProxy suite) {
  }
}
