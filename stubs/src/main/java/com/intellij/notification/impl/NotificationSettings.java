// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.notification.impl;

import com.intellij.notification.NotificationDisplayType;

import org.jetbrains.annotations.NotNull;

public final class NotificationSettings {
  private final String myGroupId;
  private final NotificationDisplayType myDisplayType;
  private final boolean myShouldLog;
  private final boolean myShouldReadAloud;

  public NotificationSettings(@NotNull String groupId,
                              @NotNull NotificationDisplayType displayType,
                              boolean shouldLog,
                              boolean shouldReadAloud) {
    myGroupId = groupId;
    myDisplayType = displayType;
    myShouldLog = shouldLog;
    myShouldReadAloud = shouldReadAloud;
  }

  @NotNull
  public String getGroupId() {
    return myGroupId;
  }

  @NotNull
  public NotificationDisplayType getDisplayType() {
    return myDisplayType;
  }

  public boolean isShouldLog() {
    return myShouldLog;
  }

  public boolean isShouldReadAloud() {
    return myShouldReadAloud;
  }
}
