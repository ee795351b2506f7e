/*
 * Gives each name a color and a matching 16x10 icon, drawn at random from a fixed palette of 14
 * colors and cached so later lookups for that name return the same pair. Names that resolve to a
 * non-empty module share the module's entry. Colors are removed from a pool as they are handed
 * out, so keys get distinct colors until the pool empties and is refilled. All state lives in one
 * shared instance.
 */
package com.intellij.lang.javascript.ui;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DarculaColors;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.ColorIcon;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.Icon;

public class FileColor {
  /**
   * Each JBColor uses the same color for light and dark themes.
   */
  private static final Color[] ALL_COLORS = new Color[] {

    new JBColor(DarculaColors.BLUE, DarculaColors.BLUE),
    new JBColor(new Color(68, 137, 206), new Color(68, 137, 206)),

    new JBColor(new Color(159, 107, 0), new Color(159, 107, 0)),
    new JBColor(new Color(159, 137, 0), new Color(159, 137, 0)),

    new JBColor(new Color(0, 137, 137), new Color(0, 137, 137)),
    new JBColor(new Color(0, 107, 117), new Color(0, 107, 117)),

    JBColor.GRAY,

    new JBColor(new Color(98, 150, 85), new Color(98, 150, 85)),
    new JBColor(new Color(120, 170, 115), new Color(120, 170, 115)),

    new JBColor(new Color(151, 118, 169), new Color(151, 118, 169)),
    new JBColor(new Color(121, 98, 119), new Color(121, 98, 119)),

    new JBColor(DarculaColors.RED, DarculaColors.RED),
    new JBColor(new Color(200, 80, 80), new Color(200, 80, 80)),

    new JBColor(new Color(138, 138, 0), new Color(138, 138, 0))
  };

  /**
   * Colors not yet handed out since the last refill; starts empty and is filled on first use.
   */
  private final List<Color> myAvailableColors = new ArrayList<>();
  /**
   * Keyed by module name when one is found, otherwise by the name as given.
   */
  private final Map<String, MyColorAndIcon> myIconCache = new HashMap<>();

  private static final FileColor INSTANCE = new FileColor();

  public static Icon getIcon(String name) {
    return INSTANCE.getOrAddCachedItem(name).getIcon();
  }

  public static Color getColor(String name) {
    return INSTANCE.getOrAddCachedItem(name).getColor();
  }

  private MyColorAndIcon getOrAddCachedItem(String name) {
    // Collapsing a name to its module makes every name from one module share a color.
    String module = NodeModuleNamesUtil.getModule(name);
    if (!StringUtil.isEmpty(module)) {
      name = module;
    }
    MyColorAndIcon item = myIconCache.get(name);
    if (item == null) {
      // Refill once all colors are used, e.g. the 15th distinct key refills all 14, so colors may
      // then repeat.
      if (myAvailableColors.isEmpty()) {
        myAvailableColors.addAll(Arrays.asList(ALL_COLORS));
      }
      // remove(int) takes a random index in [0, size) and returns that color, so it cannot be
      // drawn again before the next refill.
      item = new MyColorAndIcon(
        myAvailableColors.remove(new Random().nextInt(myAvailableColors.size())));
      myIconCache.put(name, item);
    }
    return item;
  }

  private static class MyColorAndIcon {
    private final ColorIcon myIcon;
    private final Color myColor;

    private MyColorAndIcon(Color color) {
      myColor = color;
      // The icon is built and scaled once per cache entry and reused by every getIcon call.
      myIcon = JBUI.scale(new ColorIcon(16, 10, color, false));
    }

    public ColorIcon getIcon() {
      return myIcon;
    }

    public Color getColor() {
      return myColor;
    }
  }

  /**
   * Builds a new, uncached icon the same size as the cached ones, for any color.
   */
  public static Icon createIcon(Color color) {
    return JBUI.scale(new ColorIcon(16, 10, color, false));
  }
}
