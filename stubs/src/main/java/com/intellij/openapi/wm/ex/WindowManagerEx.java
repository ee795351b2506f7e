// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WindowManagerEx extends WindowManager {
  private static final WindowManagerEx ourInstance = new WindowManagerEx();

  @NotNull
  public static WindowManagerEx getInstanceEx() {
    return ourInstance;
  }

  @Nullable
  public IdeFrameImpl getFrame(@Nullable Project project) {
    // Always null here; the IDE gives the project's open frame.
    return null;
  }
}
