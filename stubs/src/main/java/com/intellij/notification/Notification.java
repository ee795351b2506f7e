// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No balloon is shown: a notification is written to the log when it is notified.
 */
public class Notification {
  /**
   * Nothing reads this key in this stub, since no action data context is built around a
   * notification.
   */
  public static final DataKey<Notification> KEY = DataKey.create("Notification");

  private static final Logger LOG = Logger.getInstance(Notification.class);

  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;
  private final NotificationListener myListener;
  private final List<AnAction> myActions = new ArrayList<>();
  private Icon myIcon;
  private boolean myExpired;

  public Notification(@NotNull String groupDisplayId, @NotNull String title, @NotNull String content, @NotNull NotificationType type) {
    this(groupDisplayId, title, content, type, null);
  }

  public Notification(@NotNull String groupDisplayId,
                      @Nullable String title,
                      @NotNull String content,
                      @NotNull NotificationType type,
                      @Nullable NotificationListener listener) {
    myGroupId = groupDisplayId;
    myTitle = title == null ? "" : title;
    myContent = content;
    myType = type;
    myListener = listener;
  }

  @NotNull
  public String getGroupId() {
    return myGroupId;
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }

  @NotNull
  public String getContent() {
    return myContent;
  }

  @NotNull
  public NotificationType getType() {
    return myType;
  }

  @Nullable
  public NotificationListener getListener() {
    return myListener;
  }

  @NotNull
  public Notification setIcon(@Nullable Icon icon) {
    myIcon = icon;
    return this;
  }

  @NotNull
  public Notification addAction(@NotNull AnAction action) {
    myActions.add(action);
    return this;
  }

  @NotNull
  public List<AnAction> getActions() {
    return myActions;
  }

  /**
   * Only sets the flag here; the host's expire also hides a shown balloon and runs the actions
   * registered for expiry.
   */
  public void expire() {
    myExpired = true;
  }

  public boolean isExpired() {
    return myExpired;
  }

  @Nullable
  public Balloon getBalloon() {
    // Always null in this stub, since nothing is ever shown; the host gives the balloon once the
    // notification is on screen.
    return null;
  }

  public void notify(@Nullable Project project) {
    String text = myTitle.isEmpty() ? myContent : myTitle + ": " + myContent;
    if (myType == NotificationType.ERROR) {
      LOG.warn("[" + myGroupId + "] " + text);
    }
    else {
      LOG.info("[" + myGroupId + "] " + text);
    }
  }
}
