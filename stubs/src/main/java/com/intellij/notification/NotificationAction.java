// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NotificationAction extends AnAction {
  public NotificationAction(@Nullable String text) {
    super(text);
  }

  @Override
  public final void actionPerformed(@NotNull AnActionEvent e) {
    Notification notification = e.getData(Notification.KEY);
    if (notification != null) {
      actionPerformed(e, notification);
    }
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification);
}
