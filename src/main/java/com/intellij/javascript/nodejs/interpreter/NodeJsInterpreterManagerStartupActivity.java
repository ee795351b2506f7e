/*
 * Checks, once a project opens, whether its configured Node.js interpreter points at a local
 * install that is no longer valid, and if so switches it to Node.js found on the system PATH.
 * runActivity hops to the UI thread, filters out the default project and references that are not
 * constant, then resolves the reference on a pooled thread under a read lock. Only a resolved,
 * invalid local interpreter leads back to the UI thread, where updateProjectInterpreterRef
 * rewrites the setting and may show a balloon. Every scheduled step is tied to
 * project.getDisposed(), so steps still pending when the project closes are dropped.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.javascript.nodejs.NodeJSSettingsManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreterType;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.ui.GuiUtils;

import org.jetbrains.annotations.NotNull;

public class NodeJsInterpreterManagerStartupActivity implements StartupActivity, DumbAware {

  private static final Logger LOG = Logger.getInstance(NodeJsInterpreterManagerStartupActivity.class);
  /**
   * A static group, so every run of this activity shows its balloons through the same group.
   */
  private static final NotificationGroup NOTIFICATION_GROUP =
    new NotificationGroup("Node.js interpreter", NotificationDisplayType.BALLOON, true, null);

  @Override
  public void runActivity(@NotNull Project project) {
    // Runs at once if already on the event thread; otherwise it is queued with the default
    // modality.
    GuiUtils.invokeLaterIfNeeded(() -> {
      if (project.isDefault()) {
        return;
      }
      NodeJsInterpreterManager interpreterManager = NodeJsInterpreterManager.getInstance(project);
      NodeJsInterpreterRef interpreterRef = interpreterManager.getInterpreterRef();
      // Project aliases and the node-from-PATH reference are not checked here; the PATH reference
      // is what an invalid one gets replaced with.
      if (interpreterRef.isConstantRef()) {
        // resolve on a background thread under a read lock
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          ReadAction.run(() -> {
            // The project can be closed between scheduling this task and the pooled thread running
            // it.
            if (project.isDisposed()) {
              return;
            }
            if (NodeJsRemoteInterpreterType.getInstance().isRemoteReference(interpreterRef)) {
              // remote interpreters are not validated
              return;
            }
            //noinspection ConstantConditions
            NodeJsInterpreter interpreter = interpreterRef.resolveWithoutAliases(project);
            // A reference that resolves to null also returns here, because null is not an
            // instanceof match, so an unresolvable reference is left unchanged.
            if (!(interpreter instanceof NodeJsLocalInterpreter)
                || ((NodeJsLocalInterpreter)interpreter).isValid()) {
              // only an invalid local interpreter gets replaced
              return;
            }
            // The setting is changed back on the UI thread, and this is skipped if the project has
            // been disposed by then.
            ApplicationManager.getApplication().invokeLater(() -> {
              boolean clonedFromDefaultProject = interpreterManager.isClonedFromDefaultProject();
              LOG.info("Invalid project interpreter " + interpreterRef.getReferenceName() + ", updated to 'node'," +
                       " clonedFromDefaultProject: " + clonedFromDefaultProject);
              // The balloon is suppressed when the manager reports the project was cloned from the
              // default project; the reference is replaced either way.
              updateProjectInterpreterRef(project, !clonedFromDefaultProject);
            }, project.getDisposed());
          });
        });
      }
    }, ModalityState.defaultModalityState(), project.getDisposed());
  }

  /**
   * Always overwrites the project's reference with the node-from-PATH one; notify controls only
   * whether the balloon is shown.
   */
  private static void updateProjectInterpreterRef(@NotNull Project project, boolean notify) {
    NodeJsInterpreterManager projectInterpreterManager = NodeJsInterpreterManager.getInstance(project);
    NodeJsInterpreterRef interpreterRef = NodeJsLocalInterpreterType.createNodeFromPathRef();
    projectInterpreterManager.setInterpreterRef(interpreterRef);
    if (!notify) {
      return;
    }
    Notification notification = NOTIFICATION_GROUP.createNotification(
      null,
      null,
      "The project used an invalid path to Node.js.<br>" +
      "It was updated to use Node.js from " + (SystemInfo.isWindows ? "%PATH%" : "$PATH") + ".",
      NotificationType.INFORMATION,
      null
    );

    notification.addAction(DumbAwareAction.create("OK", (AnActionEvent event) -> {
      notification.expire();
    }));
    // Both actions expire the balloon; this one also opens the Node.js settings.
    notification.addAction(DumbAwareAction.create("Configure Node.js", (AnActionEvent event) -> {
      notification.expire();
      NodeJSSettingsManager.editSettingsAppropriately(project);
    }));
    notification.notify(project);
  }
}
