// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl;

import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/**
 * The base of elements that keep user data; also puts element icons together.
 */
public abstract class ElementBase extends UserDataHolderBase implements Iconable {
  @Override
  @Nullable
  public Icon getIcon(int flags) {
    return null;
  }

  /** The base icon, followed by the visibility icon when the flags ask for visibility. */
  @NotNull
  public static Icon iconWithVisibilityIfNeeded(int flags, @NotNull Icon baseIcon, @Nullable Icon visibility) {
    return (flags & ICON_FLAG_VISIBILITY) != 0 && visibility != null ? buildRowIcon(baseIcon, visibility) : baseIcon;
  }

  /** The two icons side by side. */
  @NotNull
  public static Icon buildRowIcon(@NotNull Icon first, @Nullable Icon second) {
    if (second == null) return first;
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        first.paintIcon(c, g, x, y + (getIconHeight() - first.getIconHeight()) / 2);
        second.paintIcon(c, g, x + first.getIconWidth(), y + (getIconHeight() - second.getIconHeight()) / 2);
      }

      @Override
      public int getIconWidth() {
        return first.getIconWidth() + second.getIconWidth();
      }

      @Override
      public int getIconHeight() {
        return Math.max(first.getIconHeight(), second.getIconHeight());
      }
    };
  }
}
