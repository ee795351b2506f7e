// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionGroup extends AnAction {
  private boolean myPopup;

  public ActionGroup() {
  }

  public ActionGroup(@Nullable String shortName, boolean popup) {
    super(shortName);
    myPopup = popup;
  }

  public ActionGroup(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  @NotNull
  public abstract AnAction[] getChildren(@Nullable AnActionEvent e);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
