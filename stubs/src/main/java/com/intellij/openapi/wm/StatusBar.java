// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StatusBar {
  void addWidget(@NotNull StatusBarWidget widget);

  @Nullable
  StatusBarWidget getWidget(@NotNull String id);

  void removeWidget(@NotNull String id);

  void updateWidget(@NotNull String id);

  @Nullable
  Project getProject();
}
