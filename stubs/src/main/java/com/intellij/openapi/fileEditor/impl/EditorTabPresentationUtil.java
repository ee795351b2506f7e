// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;

public final class EditorTabPresentationUtil {
  private EditorTabPresentationUtil() {
  }

  /**
   * Always null; the IDE asks colour providers.
   */
  @Nullable
  public static Color getEditorTabBackgroundColor(@NotNull Project project, @NotNull VirtualFile file, @Nullable Object editorWindow) {
    return null;
  }
}
