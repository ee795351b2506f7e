// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;

public interface NotificationListener {
  void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event);
}
