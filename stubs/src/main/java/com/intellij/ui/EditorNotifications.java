// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No editor is open, so there are no notification panels to update.
 */
public class EditorNotifications {
  private static final EditorNotifications ourInstance = new EditorNotifications();

  @NotNull
  public static EditorNotifications getInstance(@NotNull Project project) {
    // Shared by all projects; the IDE keeps one per project.
    return ourInstance;
  }

  public void updateAllNotifications() {
  }

  /**
   * Makes the panel shown above the editor of a file (null for none); registered as {@code editorNotificationProvider}.
   */
  public abstract static class Provider<T extends JComponent> {
    @NotNull
    public abstract Key<T> getKey();

    @Nullable
    public abstract T createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor, @NotNull Project project);
  }
}
