// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdeFocusManager {
  private static final IdeFocusManager ourInstance = new IdeFocusManager();

  @NotNull
  public static IdeFocusManager getGlobalInstance() {
    return ourInstance;
  }

  @NotNull
  public static IdeFocusManager getInstance(@Nullable Project project) {
    return ourInstance;
  }

  /**
   * Runs at once; never waits for focus.
   */
  public void doWhenFocusSettlesDown(@NotNull Runnable runnable) {
    runnable.run();
  }

  public void requestFocus(@NotNull Component c, boolean forced) {
    c.requestFocus();
  }
}
