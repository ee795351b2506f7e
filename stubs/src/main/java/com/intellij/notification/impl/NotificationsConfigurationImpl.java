// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.notification.impl;

import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationsConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The display settings of notification groups, kept in memory; a group never configured is shown as a balloon and logged.
 */
public final class NotificationsConfigurationImpl extends NotificationsConfiguration {
  private static final NotificationsConfigurationImpl ourInstance = new NotificationsConfigurationImpl();

  private final Map<String, NotificationSettings> myIdToSettingsMap = new ConcurrentHashMap<>();

  @NotNull
  public static NotificationsConfigurationImpl getInstanceImpl() {
    return ourInstance;
  }

  @NotNull
  public static NotificationSettings getSettings(@NotNull String groupId) {
    NotificationSettings settings = ourInstance.myIdToSettingsMap.get(groupId);
    return settings != null ? settings : new NotificationSettings(groupId, NotificationDisplayType.BALLOON, true, false);
  }

  @Override
  public void changeSettings(@NotNull String groupId,
                             @NotNull NotificationDisplayType displayType,
                             boolean shouldLog,
                             boolean shouldReadAloud) {
    myIdToSettingsMap.put(groupId, new NotificationSettings(groupId, displayType, shouldLog, shouldReadAloud));
  }
}
