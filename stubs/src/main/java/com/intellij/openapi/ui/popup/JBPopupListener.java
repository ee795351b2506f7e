// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public interface JBPopupListener {
  default void beforeShown(@NotNull LightweightWindowEvent event) {
  }

  default void onClosed(@NotNull LightweightWindowEvent event) {
  }
}
