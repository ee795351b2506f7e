// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.notification.NotificationType;
import com.intellij.ui.JBColor;

import java.awt.Color;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Pairs popup backgrounds with foregrounds; default icons are null here, while the IDE gives each
 * type its own.
 */
public final class MessageType {
  public static final MessageType ERROR = new MessageType(null, new JBColor(0xffcccc, 0x704745), JBColor.RED);
  public static final MessageType INFO = new MessageType(null, new JBColor(0xbaeeba, 0x33412E), new JBColor(0x008000, 0x55aa55));
  public static final MessageType WARNING = new MessageType(null, new JBColor(0xf9f78e, 0x5a5221), new JBColor(0x999900, 0xbbbb44));

  private final Icon myDefaultIcon;
  private final Color myPopupBackground;
  private final Color myForeground;

  private MessageType(Icon defaultIcon, @NotNull Color popupBackground, @NotNull Color foreground) {
    myDefaultIcon = defaultIcon;
    myPopupBackground = popupBackground;
    myForeground = foreground;
  }

  public Icon getDefaultIcon() {
    return myDefaultIcon;
  }

  @NotNull
  public Color getPopupBackground() {
    return myPopupBackground;
  }

  @NotNull
  public NotificationType toNotificationType() {
    return this == ERROR ? NotificationType.ERROR : this == WARNING ? NotificationType.WARNING : NotificationType.INFORMATION;
  }
}
