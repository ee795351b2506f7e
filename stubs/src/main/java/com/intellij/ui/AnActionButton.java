// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AnActionButton extends AnAction {
  public AnActionButton(@Nullable String text, @Nullable Icon icon) {
    super(text, text, icon);
  }

  /**
   * The button is on no toolbar, so its data context is the empty one.
   */
  @NotNull
  public DataContext getDataContext() {
    return DataContext.EMPTY_CONTEXT;
  }

  /**
   * The button is never laid out on screen, so it has no point to show a popup at.
   */
  @Nullable
  public RelativePoint getPreferredPopupPoint() {
    return null;
  }
}
