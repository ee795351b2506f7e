/*
 * Reports the outcome of a Grunt watch run as an IDE notification, and optionally as a system
 * notification, then refreshes the local file system. scheduleNotification debounces results: each
 * call cancels the pending request and schedules doNotify 300 ms later on the Swing thread, so a
 * burst of results produces one notification, for the last one. doNotify compares the outcome with
 * the previous one kept in myPrevSuccess. A repeated outcome is still created and logged, but with
 * the group's display type forced to NONE for that moment. Only a change of outcome is shown with
 * the user's configured display type.
 */
package com.intellij.lang.javascript.buildTools.grunt.execution;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.notification.impl.NotificationSettings;
import com.intellij.notification.impl.NotificationsConfigurationImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.ui.SystemNotifications;
import com.intellij.util.Alarm;

import org.jetbrains.annotations.NotNull;

public class GruntNotifier {

  /**
   * The group's default display type is NONE. The true flag marks it as logged, and it is tied to
   * the Run tool window.
   */
  private static final NotificationGroup NOTIFICATION_GROUP = new NotificationGroup("Grunt Console", NotificationDisplayType.NONE,
                                                                                   true, ToolWindowId.RUN);

  private final Project myProject;
  private final Alarm myAlarm;
  /**
   * Starting at true means a first success counts as unchanged and is not displayed, while a first
   * failure is.
   */
  private boolean myPrevSuccess = true;

  public GruntNotifier(@NotNull final Project project) {
    myProject = project;
    myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
  }

  public void scheduleNotification(final boolean success) {
    // Cancelling first means that only the last outcome reported within 300 ms reaches doNotify.
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        doNotify(success);
      }
    }, 300, ModalityState.any());
  }

  private void doNotify(final boolean success) {
    // The delayed request can run after the project has been closed, so it does nothing then.
    if (myProject.isDisposed()) return;

    NotificationGroup group = NOTIFICATION_GROUP;
    final NotificationSettings oldSettings;
    // For example, fail followed by fail: the second failure goes only to the log, while fail
    // followed by pass is displayed normally.
    if (myPrevSuccess == success) {
      final NotificationsConfiguration notificationsConfiguration = NotificationsConfiguration.getNotificationsConfiguration();
      oldSettings = NotificationsConfigurationImpl.getSettings(group.getDisplayId());
      notificationsConfiguration
        .changeSettings(oldSettings.getGroupId(), NotificationDisplayType.NONE, oldSettings.isShouldLog(), oldSettings.isShouldReadAloud());
    }
    else {
      oldSettings = null;
    }

    String message = formatMessage(success);
    Notification notification = group.createNotification(message, success ? MessageType.INFO : MessageType.ERROR);
    notification.notify(myProject);

    // The system notification depends only on this registry flag and is not muted for repeated
    // outcomes.
    if (Registry.is("js.grunt.show.system.notifications")) {
      SystemNotifications.getInstance().notify("Grunt Console", message, "");
    }

    // The group settings are restored after notify, so muting a repeated outcome does not
    // permanently change the user's choice.
    if (oldSettings != null) {
      final NotificationsConfiguration notificationsConfiguration = NotificationsConfiguration.getNotificationsConfiguration();
      notificationsConfiguration.changeSettings(oldSettings.getGroupId(), oldSettings.getDisplayType(), oldSettings.isShouldLog(),
                                                oldSettings.isShouldReadAloud());
    }

    myPrevSuccess = success;

    // Files written by Grunt become visible to the IDE without blocking the Swing thread, because
    // the refresh runs on a pooled thread.
    synchronizeFS();
  }

  private static void synchronizeFS() {
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        LocalFileSystem.getInstance().refresh(true);
      }
    });
  }

  private static String formatMessage(boolean success) {
    if (success) {
      // The message always names the watch task, whatever Grunt actually ran.
      return "Task \"watch\" passed";
    }
    return "Task \"watch\" failed";
  }
}
