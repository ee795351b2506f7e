// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.util;

import org.jetbrains.annotations.NotNull;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A named color: its name, its value (#rrggbb) and whether the name is a standard one.
 */
public class ColorSampleLookupValue {
  private static ColorSampleLookupValue[] ourColors;

  private final String myName;
  private final String myValue;
  private final boolean myIsStandard;

  public ColorSampleLookupValue(String name, String value, boolean isStandard) {
    myName = name;
    myValue = value;
    myIsStandard = isStandard;
  }

  public String getName() {
    return myName;
  }

  public String getValue() {
    return myValue;
  }

  public Color getColor() {
    return myValue != null && myValue.startsWith("#") ? Color.decode(myValue) : null;
  }

  public static ColorSampleLookupValue @NotNull [] getColors() {
    if (ourColors == null) {
      List<ColorSampleLookupValue> colors = new ArrayList<>();
      // This stub lists only these 17 names, each marked standard, unlike the IDE's class, whose
      // table holds many more color names.
      String[][] standard = {
        {"aqua", "#00ffff"}, {"black", "#000000"}, {"blue", "#0000ff"}, {"fuchsia", "#ff00ff"}, {"gray", "#808080"},
        {"green", "#008000"}, {"lime", "#00ff00"}, {"maroon", "#800000"}, {"navy", "#000080"}, {"olive", "#808000"},
        {"orange", "#ffa500"}, {"purple", "#800080"}, {"red", "#ff0000"}, {"silver", "#c0c0c0"}, {"teal", "#008080"},
        {"white", "#ffffff"}, {"yellow", "#ffff00"}};
      for (String[] color : standard) {
        colors.add(new ColorSampleLookupValue(color[0], color[1], true));
      }
      ourColors = colors.toArray(new ColorSampleLookupValue[0]);
    }
    return ourColors;
  }
}
