// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui.update;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import org.jetbrains.annotations.NotNull;

public final class UiNotifyConnector {
  private UiNotifyConnector() {
  }

  /**
   * Runs the given code once the component is shown on screen, or at once if it already is.
   */
  public static void doWhenFirstShown(@NotNull Component c, @NotNull Runnable runnable) {
    if (c.isShowing()) {
      runnable.run();
      return;
    }
    c.addHierarchyListener(new HierarchyListener() {
      @Override
      public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && c.isShowing()) {
          c.removeHierarchyListener(this);
          runnable.run();
        }
      }
    });
  }
}
