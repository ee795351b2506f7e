// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ToggleAction extends AnAction {
  public ToggleAction() {
  }

  public ToggleAction(@Nullable String text) {
    super(text);
  }

  public ToggleAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  public abstract boolean isSelected(@NotNull AnActionEvent e);

  public abstract void setSelected(@NotNull AnActionEvent e, boolean state);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Unlike the IDE's class, this stores no selected flag in the presentation.
    setSelected(e, !isSelected(e));
  }
}
