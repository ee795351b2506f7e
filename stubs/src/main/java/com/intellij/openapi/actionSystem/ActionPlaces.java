// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public abstract class ActionPlaces {
  public static final String UNKNOWN = "unknown";
  public static final String POPUP = "popup";

  public static boolean isPopupPlace(@NotNull String place) {
    return place.equals(POPUP) || place.endsWith("Popup") || place.endsWith("PopupMenu");
  }
}
