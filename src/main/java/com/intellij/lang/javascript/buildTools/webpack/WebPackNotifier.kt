/*
 * Shows webpack warnings in a log-only notification group and suppresses a message identical to
 * the one shown just before it. Clicking any hyperlink in a message opens the file at the given
 * path in a text editor. An optional action is attached to the notification.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationListener
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import javax.swing.event.HyperlinkEvent

class WebPackNotifier {
  /**
   * Only the last message is remembered, so the sequence A, A shows A once, while A, B, A shows
   * all three.
   */
  @Volatile private var lastMessage = ""

  fun notify(project: Project, message: String, type: MessageType, path: String, action: AnAction? = null) {
    if (message == lastMessage) return

    lastMessage = message

    val notification = NOTIFICATION_GROUP.createNotification(null, null, message, type.toNotificationType(), object : NotificationListener {
      override fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent) {
        val file = VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path))
        file?.let {
          OpenFileDescriptor(project, it).let {
            FileEditorManager.getInstance(project).openTextEditor(it, true)
          }
        }
      }
    })
    if (action != null)
      notification.addAction(action)
    notification.notify(project)
  }

  companion object {
    val NOTIFICATION_GROUP = NotificationGroup.logOnlyGroup("Webpack")

  }

}
