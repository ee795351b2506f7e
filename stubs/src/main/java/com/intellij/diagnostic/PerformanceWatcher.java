// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PerformanceWatcher {
  private static final Logger LOG = Logger.getInstance(PerformanceWatcher.class);

  private PerformanceWatcher() {
  }

  @NotNull
  public static Snapshot takeSnapshot() {
    return new Snapshot();
  }

  public static final class Snapshot {
    private final long myStartMillis = System.currentTimeMillis();

    private Snapshot() {
    }

    public void logResponsivenessSinceCreation(@NonNls @NotNull String activityName) {
      // Logs only the elapsed wall-clock time, unlike the IDE's class, which also reports
      // responsiveness figures.
      LOG.info(activityName + " took " + (System.currentTimeMillis() - myStartMillis) + "ms");
    }
  }
}
