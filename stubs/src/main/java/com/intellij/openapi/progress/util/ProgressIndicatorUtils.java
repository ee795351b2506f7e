// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import org.jetbrains.annotations.NotNull;

public final class ProgressIndicatorUtils {
  private ProgressIndicatorUtils() {
  }

  /**
   * Runs the action in a read action; gives false when it was canceled.
   */
  public static boolean runInReadActionWithWriteActionPriority(@NotNull Runnable action) {
    try {
      // Pending writes never interrupt it here.
      ApplicationManager.getApplication().runReadAction(action);
      return true;
    }
    catch (ProcessCanceledException e) {
      return false;
    }
  }
}
