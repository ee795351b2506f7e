// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

public interface ProjectManagerListener extends EventListener {
  default void projectClosed(@NotNull Project project) {
  }
}
