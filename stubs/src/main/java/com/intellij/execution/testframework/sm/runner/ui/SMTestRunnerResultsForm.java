// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import org.jetbrains.annotations.NotNull;

/**
 * The test tree of a test-run console (its root only here, no view of it).
 */
public class SMTestRunnerResultsForm {
  private final SMTestProxy.SMRootTestProxy myTestsRootNode = new SMTestProxy.SMRootTestProxy();

  @NotNull
  public SMTestProxy.SMRootTestProxy getTestsRootNode() {
    return myTestsRootNode;
  }
}
