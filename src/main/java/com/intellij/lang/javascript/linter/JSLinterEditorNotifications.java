package com.intellij.lang.javascript.linter;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The problems of linters with a whole file (e.g. a config the linter cannot read), shown above the editor of the
 * file rather than in it: one per linter inspection, until the next run of that linter on the file clears it.
 */
public final class JSLinterEditorNotifications {
  /**
   * The map is kept per file and keyed by inspection class; its insertion order decides which
   * panel is shown first.
   */
  private static final Key<Map<Class<? extends JSLinterInspection>, JSLinterFileLevelAnnotation>> NOTIFICATIONS_KEY =
    Key.create("js.linter.editor.notifications");

  private JSLinterEditorNotifications() {
  }

  public static void setNotification(@NotNull Project project,
                                     @NotNull Class<? extends JSLinterInspection> inspectionClass,
                                     @Nullable VirtualFile file,
                                     @NotNull JSLinterFileLevelAnnotation annotation) {
    if (file == null) {
      return;
    }
    JSLinterFileLevelAnnotation previous;
    // One lock for all files guards both creating the map and every access to it, as LinkedHashMap
    // is not thread-safe.
    synchronized (NOTIFICATIONS_KEY) {
      Map<Class<? extends JSLinterInspection>, JSLinterFileLevelAnnotation> map = file.getUserData(NOTIFICATIONS_KEY);
      if (map == null) {
        map = new LinkedHashMap<>();
        file.putUserData(NOTIFICATIONS_KEY, map);
      }
      previous = map.put(inspectionClass, annotation);
    }
    // Notifications are refreshed outside the lock and only on a change; a null previous value is
    // never equal, so the first annotation always refreshes.
    if (!annotation.equals(previous)) {
      EditorNotifications.getInstance(project).updateAllNotifications();
    }
  }

  public static void clearNotification(@NotNull Project project,
                                       @NotNull Class<? extends JSLinterInspection> inspectionClass,
                                       @Nullable VirtualFile file) {
    if (file == null) {
      return;
    }
    JSLinterFileLevelAnnotation previous;
    synchronized (NOTIFICATIONS_KEY) {
      Map<Class<? extends JSLinterInspection>, JSLinterFileLevelAnnotation> map = file.getUserData(NOTIFICATIONS_KEY);
      // The map stays on the file even when it becomes empty.
      previous = map == null ? null : map.remove(inspectionClass);
    }
    // Nothing was removed, so nothing needs to be refreshed.
    if (previous != null) {
      EditorNotifications.getInstance(project).updateAllNotifications();
    }
  }

  /**
   * The panel above the editor of the file for the first file-level problem of an enabled linter, with the fixes of
   * the problem as links; null when there is none.
   */
  @Nullable
  public static EditorNotificationPanel createNotificationPanel(@NotNull Project project, @NotNull VirtualFile file) {
    Map<Class<? extends JSLinterInspection>, JSLinterFileLevelAnnotation> annotations;
    synchronized (NOTIFICATIONS_KEY) {
      Map<Class<? extends JSLinterInspection>, JSLinterFileLevelAnnotation> map = file.getUserData(NOTIFICATIONS_KEY);
      // The copy is taken under the lock so that building the panels happens outside it.
      annotations = map == null ? Collections.emptyMap() : new LinkedHashMap<>(map);
    }
    for (Map.Entry<Class<? extends JSLinterInspection>, JSLinterFileLevelAnnotation> entry : annotations.entrySet()) {
      EditorNotificationPanel panel = new JSLinterEditorNotificationPanel(project, entry.getKey()).createNotificationPanel(entry.getValue());
      // When a panel is null, the next annotation is tried.
      if (panel != null) {
        return panel;
      }
    }
    return null;
  }
}
