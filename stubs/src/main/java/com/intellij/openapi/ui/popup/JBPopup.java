// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Popup lifecycle: show it in one of several placements, watch it through listeners, and close it
 * by cancel or closeOk.
 */
public interface JBPopup extends Disposable {
  void show(@NotNull RelativePoint point);

  void show(@NotNull Component owner);

  void showInBestPositionFor(@NotNull DataContext dataContext);

  void showInBestPositionFor(@NotNull Editor editor);

  void showUnderneathOf(@NotNull Component component);

  void showInCenterOf(@NotNull Component component);

  void showCenteredInCurrentWindow(@NotNull Project project);

  void cancel();

  void closeOk(@Nullable InputEvent e);

  boolean isVisible();

  boolean isDisposed();

  void addListener(@NotNull JBPopupListener listener);

  void setRequestFocus(boolean requestFocus);

  void setAdText(String text, int alignment);

  @NotNull
  Dimension getSize();

  void setLocation(@NotNull Point screenPoint);
}
