// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

public interface AnActionButtonUpdater {
  boolean isEnabled(@NotNull AnActionEvent e);
}
