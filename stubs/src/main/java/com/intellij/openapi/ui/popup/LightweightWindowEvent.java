// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public class LightweightWindowEvent {
  private final JBPopup myPopup;
  private final boolean myOk;

  public LightweightWindowEvent(@NotNull JBPopup popup, boolean ok) {
    myPopup = popup;
    myOk = ok;
  }

  public boolean isOk() {
    return myOk;
  }
}
