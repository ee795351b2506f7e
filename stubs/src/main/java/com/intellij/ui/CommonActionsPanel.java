// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.ShortcutSet;

import org.jetbrains.annotations.NotNull;

public final class CommonActionsPanel {
  public enum Buttons {
    ADD, REMOVE, UP, DOWN, EDIT
  }

  private CommonActionsPanel() {
  }

  @NotNull
  public static ShortcutSet getCommonShortcut(@NotNull Buttons button) {
    // Only ADD has a shortcut, unlike the IDE.
    return button == Buttons.ADD ? CommonShortcuts.getNewForDialogs() : CustomShortcutSet.EMPTY;
  }
}
