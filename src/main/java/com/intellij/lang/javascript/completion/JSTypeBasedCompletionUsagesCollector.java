/*
 * Reports a single application-level usage metric in the js.settings group. The metric is a
 * boolean event named completion.only.type.based, and its value comes from the JavaScript
 * application settings.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventFactoryKt;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;
import com.intellij.lang.javascript.settings.JSApplicationSettings;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Reports whether only type-based completion is enabled in JavaScript settings. */
public class JSTypeBasedCompletionUsagesCollector extends ApplicationUsagesCollector {
  @NotNull
  @Override
  public String getGroupId() {
    return "js.settings";
  }

  @NotNull
  @Override
  public Set<MetricEvent> getMetrics() {
    Set<MetricEvent> result = new HashSet<>();
    // The setting is read on each call, so the reported flag is the value at collection time.
    result.add(MetricEventFactoryKt.newMetric("completion.only.type.based", JSApplicationSettings.getInstance().isOnlyTypeBasedCompletion()));
    return result;
  }

  @Override
  public int getVersion() {
    return 2;
  }
}
