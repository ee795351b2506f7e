// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;

import org.jetbrains.annotations.NotNull;

public interface Balloon extends Disposable {
  enum Position {
    below, above, atLeft, atRight
  }

  void show(@NotNull RelativePoint target, @NotNull Position preferredPosition);

  void hide();

  void addListener(@NotNull JBPopupListener listener);

  boolean isDisposed();
}
