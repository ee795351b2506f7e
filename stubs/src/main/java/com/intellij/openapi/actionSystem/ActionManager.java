// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No actions are registered here: lookups find nothing, and toolbars are empty panels.
 */
public class ActionManager {
  private static final ActionManager ourInstance = new ActionManager();

  @NotNull
  public static ActionManager getInstance() {
    return ourInstance;
  }

  @Nullable
  public AnAction getAction(@NotNull @NonNls String actionId) {
    return null;
  }

  public boolean isGroup(@NotNull String actionId) {
    return getAction(actionId) instanceof ActionGroup;
  }

  public void unregisterAction(@NotNull String actionId) {
  }

  @NotNull
  public ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
    JPanel component = new JPanel();
    return new ActionToolbar() {
      @NotNull
      @Override
      public JComponent getComponent() {
        return component;
      }

      // Size and auto-popup reservation are ignored here; the IDE's toolbar applies both.
      @Override
      public void setMinimumButtonSize(@NotNull Dimension size) {
      }

      @Override
      public void setReservePlaceAutoPopupIcon(boolean reserve) {
      }
    };
  }
}
