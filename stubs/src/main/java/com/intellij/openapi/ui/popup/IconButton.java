// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class IconButton {
  /**
   * All three arguments are dropped here; IntelliJ's IconButton keeps them.
   */
  public IconButton(@Nullable String tooltip, @Nullable Icon regular, @Nullable Icon hovered) {
  }
}
