// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.notification;

import com.intellij.notification.impl.NotificationsConfigurationImpl;

import org.jetbrains.annotations.NotNull;

public abstract class NotificationsConfiguration {
  @NotNull
  public static NotificationsConfiguration getNotificationsConfiguration() {
    return NotificationsConfigurationImpl.getInstanceImpl();
  }

  public abstract void changeSettings(@NotNull String groupId,
                                      @NotNull NotificationDisplayType displayType,
                                      boolean shouldLog,
                                      boolean shouldReadAloud);
}
