// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

public final class ImageUtil {
  private ImageUtil() {
  }

  @NotNull
  public static BufferedImage toBufferedImage(@NotNull Image image) {
    if (image instanceof BufferedImage) {
      return (BufferedImage)image;
    }
    BufferedImage result = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)),
                                             BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return result;
  }
}
