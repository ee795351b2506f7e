// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.ActionGroup;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ComponentWithActions {
  @Nullable
  ActionGroup getToolbarActions();

  @Nullable
  JComponent getSearchComponent();

  @Nullable
  String getToolbarPlace();

  @Nullable
  JComponent getToolbarContextComponent();

  @NotNull
  JComponent getComponent();

  boolean isContentBuiltIn();
}
