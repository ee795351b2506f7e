// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

public final class IconLoader {
  private IconLoader() {
  }

  /**
   * The icon painted with the given opacity (0 transparent .. 1 opaque).
   */
  @Nullable
  public static Icon getTransparentIcon(@Nullable Icon icon, float alpha) {
    if (icon == null) return null;
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g.create();
        try {
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
          icon.paintIcon(c, g2, x, y);
        }
        finally {
          g2.dispose();
        }
      }

      @Override
      public int getIconWidth() {
        return icon.getIconWidth();
      }

      @Override
      public int getIconHeight() {
        return icon.getIconHeight();
      }
    };
  }
}
