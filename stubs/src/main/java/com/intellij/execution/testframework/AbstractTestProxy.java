// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractTestProxy {
  public abstract String getName();

  public abstract boolean isPassed();

  public abstract int getMagnitude();

  @Nullable
  public abstract String getLocationUrl();

  @Nullable
  public String getErrorMessage() {
    return null;
  }

  @Nullable
  public String getStacktrace() {
    return null;
  }
}
