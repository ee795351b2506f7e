// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.WindowManagerEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No project frame is open: there is no status bar.
 */
public class WindowManager {
  @NotNull
  public static WindowManager getInstance() {
    return WindowManagerEx.getInstanceEx();
  }

  @Nullable
  public StatusBar getStatusBar(@NotNull Project project) {
    // Always null here, unlike the IDE, which gives the open frame's status bar.
    return null;
  }
}
