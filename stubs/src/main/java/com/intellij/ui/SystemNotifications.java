// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

/**
 * Notifications of the operating system are not sent.
 */
public class SystemNotifications {
  private static final SystemNotifications ourInstance = new SystemNotifications();

  @NotNull
  public static SystemNotifications getInstance() {
    return ourInstance;
  }

  public void notify(@NotNull String notificationName, @NotNull String title, @NotNull String text) {
  }
}
