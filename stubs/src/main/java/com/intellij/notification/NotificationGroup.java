// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.notification;

import com.intellij.openapi.ui.MessageType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NotificationGroup {
  private final String myDisplayId;
  private final NotificationDisplayType myDisplayType;
  private final boolean myLogByDefault;
  private final String myToolWindowId;

  public NotificationGroup(@NotNull String displayId, @NotNull NotificationDisplayType defaultDisplayType, boolean logByDefault) {
    this(displayId, defaultDisplayType, logByDefault, null);
  }

  public NotificationGroup(@NotNull String displayId,
                           @NotNull NotificationDisplayType defaultDisplayType,
                           boolean logByDefault,
                           @Nullable String toolWindowId) {
    // Unlike the host, the new group is not registered anywhere, so no lookup by its id finds it
    // and the tool window id is only stored.
    myDisplayId = displayId;
    myDisplayType = defaultDisplayType;
    myLogByDefault = logByDefault;
    myToolWindowId = toolWindowId;
  }

  @NotNull
  public static NotificationGroup balloonGroup(@NotNull String displayId) {
    return new NotificationGroup(displayId, NotificationDisplayType.BALLOON, true);
  }

  @NotNull
  public static NotificationGroup logOnlyGroup(@NotNull String displayId) {
    return new NotificationGroup(displayId, NotificationDisplayType.NONE, true);
  }

  @NotNull
  public String getDisplayId() {
    return myDisplayId;
  }

  @NotNull
  public NotificationDisplayType getDisplayType() {
    return myDisplayType;
  }

  @NotNull
  public Notification createNotification(@NotNull String content, @NotNull NotificationType type) {
    return createNotification("", content, type, null);
  }

  @NotNull
  public Notification createNotification(@NotNull String content, @NotNull MessageType type) {
    return createNotification(content, type.toNotificationType());
  }

  @NotNull
  public Notification createNotification(@Nullable String title,
                                         @NotNull String content,
                                         @NotNull NotificationType type,
                                         @Nullable NotificationListener listener) {
    return new Notification(myDisplayId, title, content, type, listener);
  }

  @NotNull
  public Notification createNotification(@Nullable String title,
                                         @Nullable String subtitle,
                                         @Nullable String content,
                                         @NotNull NotificationType type) {
    return createNotification(title, subtitle, content, type, null);
  }

  @NotNull
  public Notification createNotification(@Nullable String title,
                                         @Nullable String subtitle,
                                         @Nullable String content,
                                         @NotNull NotificationType type,
                                         @Nullable NotificationListener listener) {
    // This stub folds the subtitle into the title, so title "Build" with subtitle "failed" gives
    // "Build failed" and a null title gives just the subtitle; the host keeps the subtitle apart
    // from the title.
    String fullTitle = title == null ? subtitle : subtitle == null ? title : title + " " + subtitle;
    return new Notification(myDisplayId, fullTitle, content == null ? "" : content, type, listener);
  }
}
