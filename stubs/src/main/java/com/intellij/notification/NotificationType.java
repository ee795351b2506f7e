// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.notification;

public enum NotificationType {
  INFORMATION, WARNING, ERROR
}
