// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.internal.statistic.beans;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One usage statistic: an event id and its value.
 */
public final class MetricEvent {
  private final String myEventId;
  private final Object myValue;

  public MetricEvent(@NotNull String eventId, @Nullable Object value) {
    myEventId = eventId;
    myValue = value;
  }

  @NotNull
  public String getEventId() {
    return myEventId;
  }

  @Nullable
  public Object getValue() {
    return myValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof MetricEvent)) return false;
    MetricEvent event = (MetricEvent)o;
    return myEventId.equals(event.myEventId) && java.util.Objects.equals(myValue, event.myValue);
  }

  @Override
  public int hashCode() {
    return 31 * myEventId.hashCode() + java.util.Objects.hashCode(myValue);
  }

  @Override
  public String toString() {
    return myEventId + "=" + myValue;
  }
}
