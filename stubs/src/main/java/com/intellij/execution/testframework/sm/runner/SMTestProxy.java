// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.AbstractTestProxy;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test or suite in a test run, with its outcome.
 */
public class SMTestProxy extends AbstractTestProxy {
  private final String myName;
  private final boolean myIsSuite;
  private final String myLocationUrl;
  private int myMagnitude;
  private String myErrorMessage;
  private String myStacktrace;

  public SMTestProxy(String testName, boolean isSuite, @Nullable String locationUrl) {
    myName = testName;
    myIsSuite = isSuite;
    myLocationUrl = locationUrl;
  }

  @Override
  public String getName() {
    return myName;
  }

  public boolean isSuite() {
    return myIsSuite;
  }

  @Nullable
  @Override
  public String getLocationUrl() {
    return myLocationUrl;
  }

  @Override
  public int getMagnitude() {
    return myMagnitude;
  }

  /**
   * A suite counts as passed here whatever its tests did, where the platform derives a suite's
   * state from its children.
   */
  @Override
  public boolean isPassed() {
    return myErrorMessage == null && myStacktrace == null;
  }

  public void setTestFailed(@NotNull String localizedMessage, @Nullable String stackTrace, boolean testError) {
    myErrorMessage = localizedMessage;
    myStacktrace = stackTrace;
    myMagnitude = testError ? 7 : 6;
  }

  public void setTestIgnored(@Nullable String ignoreComment) {
    myMagnitude = 5;
  }

  public void setFinished() {
    if (myMagnitude == 0) {
      myMagnitude = 1;
    }
  }

  @Nullable
  @Override
  public String getErrorMessage() {
    return myErrorMessage;
  }

  @Nullable
  @Override
  public String getStacktrace() {
    return myStacktrace;
  }

  public static class SMRootTestProxy extends SMTestProxy {
    public SMRootTestProxy() {
      super("[root]", true, null);
    }
  }
}
