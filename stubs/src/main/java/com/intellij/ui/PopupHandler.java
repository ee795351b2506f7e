// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;

import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a context menu on right click; no menu is shown here.
 */
public abstract class PopupHandler extends MouseAdapter {
  @NotNull
  public static MouseAdapter installPopupHandler(@NotNull JComponent component,
                                                 @NotNull ActionGroup group,
                                                 @NotNull String place,
                                                 @NotNull ActionManager actionManager) {
    // Shows no menu, unlike the IDE's handler.
    MouseAdapter handler = new MouseAdapter() {
    };
    component.addMouseListener(handler);
    return handler;
  }
}
