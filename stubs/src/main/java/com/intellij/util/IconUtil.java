// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Wraps a given icon in new icons that repaint it on each paint call, either greyed through an
 * offscreen image or scaled to a fixed size.
 */
public final class IconUtil {
  private IconUtil() {
  }

  /**
   * The icon in shades of grey.
   */
  @NotNull
  public static Icon desaturate(@NotNull Icon icon) {
    int width = Math.max(icon.getIconWidth(), 1);
    int height = Math.max(icon.getIconHeight(), 1);
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D imageGraphics = image.createGraphics();
        icon.paintIcon(c, imageGraphics, 0, 0);
        imageGraphics.dispose();
        for (int i = 0; i < width; i++) {
          for (int j = 0; j < height; j++) {
            int argb = image.getRGB(i, j);
            int grey = (((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF) + (argb & 0xFF)) / 3;
            image.setRGB(i, j, (argb & 0xFF000000) | (grey << 16) | (grey << 8) | grey);
          }
        }
        g.drawImage(image, x, y, null);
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

  /**
   * The icon scaled to the given size.
   */
  @NotNull
  public static Icon toSize(@Nullable Icon icon, int width, int height) {
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) return;
        Graphics2D g2 = (Graphics2D)g.create();
        try {
          g2.translate(x, y);
          g2.scale((double)width / icon.getIconWidth(), (double)height / icon.getIconHeight());
          icon.paintIcon(c, g2, 0, 0);
        }
        finally {
          g2.dispose();
        }
      }

      @Override
      public int getIconWidth() {
        return width;
      }

      @Override
      public int getIconHeight() {
        return height;
      }
    };
  }

  /**
   * The icon scaled so that its size fits text of the font size (icons are drawn for a 13 point font).
   */
  @NotNull
  public static Icon scaleByFont(@NotNull Icon icon, @Nullable Component ancestor, float fontSize) {
    float scale = fontSize / 13f;
    return toSize(icon, Math.max(1, Math.round(icon.getIconWidth() * scale)), Math.max(1, Math.round(icon.getIconHeight() * scale)));
  }
}
