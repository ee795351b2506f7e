// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Condition;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public final class GuiUtils {
  private GuiUtils() {
  }

  public static void invokeLaterIfNeeded(@NotNull Runnable runnable,
                                         @NotNull ModalityState modalityState,
                                         @NotNull Condition<?> expired) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    }
    else {
      // Ignores modalityState, unlike the IDE's version: the task goes through plain Swing
      // invokeLater instead.
      SwingUtilities.invokeLater(() -> {
        if (!expired.value(null)) {
          runnable.run();
        }
      });
    }
  }
}
