// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import java.util.Collections;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

public abstract class ApplicationUsagesCollector {
  @NotNull
  public abstract String getGroupId();

  public int getVersion() {
    return 1;
  }

  @NotNull
  public Set<MetricEvent> getMetrics() {
    return Collections.emptySet();
  }
}
