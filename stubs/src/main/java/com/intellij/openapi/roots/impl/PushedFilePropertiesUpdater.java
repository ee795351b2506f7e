// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PushedFilePropertiesUpdater {
  private static final PushedFilePropertiesUpdater INSTANCE = new PushedFilePropertiesUpdater();

  @NotNull
  public static PushedFilePropertiesUpdater getInstance(@NotNull Project project) {
    // One instance is shared by every project, unlike the IDE's per-project service.
    return INSTANCE;
  }

  /**
   * Stores the pusher's value on the file: the given one, or the pusher's default.
   */
  public <T> void findAndUpdateValue(@NotNull VirtualFile fileOrDir, @NotNull FilePropertyPusher<T> pusher, @Nullable T moduleValue) {
    fileOrDir.putUserData(pusher.getFileDataKey(), moduleValue != null ? moduleValue : pusher.getDefaultValue());
  }

  public void filePropertiesChanged(@NotNull VirtualFile fileOrDir, @NotNull Condition<? super VirtualFile> acceptFileCondition) {
  }
}
