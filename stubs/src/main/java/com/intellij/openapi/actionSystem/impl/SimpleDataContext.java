// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SimpleDataContext {
  private SimpleDataContext() {
  }

  @NotNull
  public static DataContext getProjectContext(@Nullable Project project) {
    return dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : null;
  }
}
