/*
 * Reports one project-level statistic to the IDE usage-statistics service under the js.settings
 * group: the JavaScript language level stored in the project's root configuration.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventFactoryKt;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.project.Project;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Project usages collector. Reports the project's stored JavaScript language level to FUS.
 */
public class JSDialectUsagesCollector extends ProjectUsagesCollector {

  @Override
  public int getVersion() {
    return 2;
  }

  @NotNull
  @Override
  public String getGroupId() {
    return "js.settings";
  }

  @NotNull
  @Override
  public Set<MetricEvent> getMetrics(@NotNull Project project) {
    // Each call builds a fresh set holding a single event, so nothing carries over between
    // reports.
    Set<MetricEvent> metrics = new HashSet<>();
    metrics.add(MetricEventFactoryKt.newMetric("language.level", JSRootConfiguration.getInstance(project).getStoredLanguageLevel()));
    return metrics;
  }

}
