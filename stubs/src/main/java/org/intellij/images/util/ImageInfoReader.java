// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.images.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the size of an image from its bytes: raster formats through ImageIO, SVG from its width and height attributes.
 */
public final class ImageInfoReader {
  private static final Pattern SVG_TAG = Pattern.compile("<svg\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern WIDTH = Pattern.compile("\\bwidth\\s*=\\s*[\"']\\s*([0-9.]+)");
  private static final Pattern HEIGHT = Pattern.compile("\\bheight\\s*=\\s*[\"']\\s*([0-9.]+)");

  private ImageInfoReader() {
  }

  @Nullable
  public static Info getInfo(byte @NotNull [] data) {
    try {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
      if (image != null) {
        return new Info(image.getWidth(), image.getHeight(), image.getColorModel().getPixelSize(), false);
      }
    }
    catch (IOException ignored) {
    }
    return getSvgInfo(new String(data, StandardCharsets.UTF_8));
  }

  @Nullable
  private static Info getSvgInfo(@NotNull String text) {
    Matcher tag = SVG_TAG.matcher(text);
    if (!tag.find()) {
      return null;
    }
    String svg = tag.group();
    Matcher width = WIDTH.matcher(svg);
    Matcher height = HEIGHT.matcher(svg);
    if (width.find() && height.find()) {
      try {
        return new Info((int)Math.round(Double.parseDouble(width.group(1))), (int)Math.round(Double.parseDouble(height.group(1))), 0, true);
      }
      catch (NumberFormatException ignored) {
      }
    }
    return new Info(0, 0, 0, true);
  }

  public static class Info {
    public final int width;
    public final int height;
    public final int bpp;
    public final boolean isSvg;

    public Info(int width, int height, int bpp, boolean isSvg) {
      this.width = width;
      this.height = height;
      this.bpp = bpp;
      this.isSvg = isSvg;
    }
  }
}
