// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.featureStatistics;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Counts the uses of the IDE's productivity features; the stand-in keeps no statistics.
 */
public class FeatureUsageTracker {
  private static final FeatureUsageTracker INSTANCE = new FeatureUsageTracker();

  @NotNull
  public static FeatureUsageTracker getInstance() {
    return INSTANCE;
  }

  public void triggerFeatureUsed(@NonNls @NotNull String featureId) {
  }
}
