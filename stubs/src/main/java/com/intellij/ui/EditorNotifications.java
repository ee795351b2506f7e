// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * No editor is open, so there are no notification panels to update.
 */
public class EditorNotifications {
  private static final EditorNotifications ourInstance = new EditorNotifications();

  @NotNull
  public static EditorNotifications getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public void updateAllNotifications() {
  }
}
