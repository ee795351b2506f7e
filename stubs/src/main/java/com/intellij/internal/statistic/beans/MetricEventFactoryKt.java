// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.internal.statistic.beans;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MetricEventFactoryKt {
  private MetricEventFactoryKt() {
  }

  @NotNull
  public static MetricEvent newMetric(@NotNull String eventId, boolean value) {
    return new MetricEvent(eventId, value);
  }

  @NotNull
  public static MetricEvent newMetric(@NotNull String eventId, @Nullable Enum<?> value) {
    return new MetricEvent(eventId, value == null ? null : value.name());
  }
}
