// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.AbstractTestProxy;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test or suite in a test run, with its outcome; a suite holds its tests and suites.
 */
public class SMTestProxy extends AbstractTestProxy {
  private final String myName;
  private final boolean myIsSuite;
  private final String myLocationUrl;
  private final List<SMTestProxy> myChildren = new ArrayList<>();
  private SMTestProxy myParent;
  private int myMagnitude;
  private String myErrorMessage;
  private String myStacktrace;
  private boolean myIgnored;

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
   * A test is passed unless it failed; a suite is passed when all it holds is.
   */
  @Override
  public boolean isPassed() {
    if (myIsSuite) {
      return myChildren.stream().allMatch(SMTestProxy::isPassed);
    }
    return myErrorMessage == null && myStacktrace == null;
  }

  public void setTestFailed(@NotNull String localizedMessage, @Nullable String stackTrace, boolean testError) {
    myErrorMessage = localizedMessage;
    myStacktrace = stackTrace;
    myMagnitude = testError ? 7 : 6;
  }

  public void setTestIgnored(@Nullable String ignoreComment) {
    myIgnored = true;
    myMagnitude = 5;
  }

  public boolean isIgnored() {
    return myIgnored;
  }

  public void setFinished() {
    if (myMagnitude == 0) {
      myMagnitude = 1;
    }
  }

  public void addChild(@NotNull SMTestProxy child) {
    myChildren.add(child);
    child.myParent = this;
  }

  @NotNull
  public List<SMTestProxy> getChildren() {
    return myChildren;
  }

  @Nullable
  public SMTestProxy getParent() {
    return myParent;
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
