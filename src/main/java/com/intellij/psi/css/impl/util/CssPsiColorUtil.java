/*
 * Converts between CSS color text and java.awt.Color. Reading starts at getColor, which finds the
 * enclosing term and resolves color() by reading its first argument as a base color and passing it
 * through CssPsiColorAdjustmentUtils.adjustColor for each later argument; other terms go to
 * getColorInClassicCss. That method parses hex and named colors from text and rgb/hsl/hwb
 * functions from their terms, using component parsers that signal bad input with -1 or NaN. The
 * HSL and HWB conversions share hueToRgb and work on fractions, and createColor scales and clamps
 * them into 0..255 channels. convertTo and toHex write colors back out, and one static name map
 * serves parsing, keyword checks and name output.
 */
package com.intellij.psi.css.impl.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.browse.ColorDeclarationType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.xml.util.ColorSampleLookupValue;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CSS colors: reading them from terms (hex, names, rgb()/hsl()/hwb() and color() with adjusters),
 * writing them in a notation, and the color model conversions. Hue, saturation, lightness,
 * whiteness and blackness are fractions 0..1; RGB results of the conversions are fractions too.
 */
public final class CssPsiColorUtil {
  /**
   * Lowercase names; isColorFunction lowercases its argument before checking.
   */
  @NonNls private static final List<String> COLOR_FUNCTIONS = Arrays.asList("rgb", "rgba", "hsl", "hsla", "hwb", "color");
  private static final Map<String, Color> NAMED_COLORS = new HashMap<>();

  static {
    for (ColorSampleLookupValue sample : ColorSampleLookupValue.getColors()) {
      Color color = sample.getColor();
      // Samples with no name or no color are skipped.
      if (sample.getName() != null && color != null) {
        NAMED_COLORS.put(StringUtil.toLowerCase(sample.getName()), color);
      }
    }
    // Put in last, so "transparent" is fully transparent black even if a sample used that name.
    NAMED_COLORS.put("transparent", new Color(0, 0, 0, 0));
  }

  private CssPsiColorUtil() {
  }

  public static boolean isColorKeyword(@NotNull String text) {
    String name = text.toLowerCase(Locale.ENGLISH);
    // currentcolor counts as a keyword although it has no fixed color, so parseColorText returns
    // null for it.
    return NAMED_COLORS.containsKey(name) || name.equals("currentcolor");
  }

  /**
   * "#rgb", "#rgba", "#rrggbb" or "#rrggbbaa".
   */
  public static boolean isHexColor(@NotNull String text) {
    if (!text.startsWith("#")) return false;
    int length = text.length() - 1;
    // length counts the digits after the '#'.
    if (length != 3 && length != 4 && length != 6 && length != 8) return false;
    for (int i = 1; i < text.length(); i++) {
      // Character.digit with radix 16 accepts both letter cases, so "#FfA" passes.
      if (Character.digit(text.charAt(i), 16) < 0) return false;
    }
    return true;
  }

  public static boolean isColorFunction(@NotNull String name) {
    return COLOR_FUNCTIONS.contains(StringUtil.toLowerCase(name));
  }

  /**
   * The color a term (or a token or function in it) stands for, adjusters of color() included;
   * null when it is not a color.
   */
  @Nullable
  public static Color getColor(@Nullable PsiElement element) {
    if (element == null) return null;
    // A token inside a term is lifted to its term. An element with no term around it is read as
    // plain hex or name text.
    CssTerm term = element instanceof CssTerm ? (CssTerm)element : PsiTreeUtil.getNonStrictParentOfType(element, CssTerm.class);
    if (term == null) return parseColorText(element.getText().trim());
    CssFunction function = PsiTreeUtil.getChildOfType(term, CssFunction.class);
    // For color(), the first argument is the base color, read recursively, and each later argument
    // is applied to it in order. Once an adjuster yields null, the loop stops and null is
    // returned.
    if (function != null && "color".equalsIgnoreCase(function.getName())) {
      CssTermList arguments = function.getValue();
      CssTerm[] terms = arguments != null ? arguments.getTerms() : CssTerm.TERMS_EMPTY_ARRAY;
      // color() with no arguments has no color.
      if (terms.length == 0) return null;
      Color color = getColor(terms[0]);
      for (int i = 1; i < terms.length && color != null; i++) {
        color = CssPsiColorAdjustmentUtils.adjustColor(color, terms[i]);
      }
      return color;
    }
    return getColorInClassicCss(term);
  }

  /**
   * The color of a term in plain CSS notation: hex, a name, rgb(), rgba(), hsl(), hsla(), hwb().
   */
  @Nullable
  public static Color getColorInClassicCss(@Nullable PsiElement element) {
    if (element == null) return null;
    // Takes the element itself when it is a function, otherwise its function child; with neither,
    // the trimmed text must be a hex color or a name.
    CssFunction function = element instanceof CssFunction ? (CssFunction)element : PsiTreeUtil.getChildOfType(element, CssFunction.class);
    if (function == null) return parseColorText(element.getText().trim());
    CssTermList arguments = function.getValue();
    if (arguments == null) return null;
    CssTerm[] terms = arguments.getTerms();
    String name = StringUtil.toLowerCase(function.getName());
    // Only three or four arguments are read, and a fourth is always alpha, so "rgba" with three
    // arguments and "rgb" with four are both accepted.
    if (terms.length != 3 && terms.length != 4) return null;
    int alpha = 255;
    if (terms.length == 4) {
      double a = getAlphaValue(terms[3].getText().trim());
      if (Double.isNaN(a)) return null;
      // Alpha 0.5 becomes round(127.5) = 128.
      alpha = (int)Math.round(a * 255);
    }
    // Any other function name, including color reaching here directly, gives null.
    switch (name) {
      case "rgb":
      case "rgba": {
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
          rgb[i] = getRgbComponent(terms[i].getText().trim());
          if (rgb[i] < 0) return null;
        }
        return createColor(rgb[0], rgb[1], rgb[2], alpha);
      }
      case "hsl":
      case "hsla": {
        double h = getHueValue(terms[0].getText().trim());
        double s = getPercentageValue(terms[1].getText().trim());
        double l = getPercentageValue(terms[2].getText().trim());
        // Each parser returns -1 for text it cannot read.
        if (h == -1 || s == -1 || l == -1) return null;
        double[] rgb = getRgbByHsl(h, s, l);
        return createColor(rgb[0], rgb[1], rgb[2], alpha);
      }
      case "hwb": {
        double h = getHueValue(terms[0].getText().trim());
        double w = getPercentageValue(terms[1].getText().trim());
        double b = getPercentageValue(terms[2].getText().trim());
        if (h == -1 || w == -1 || b == -1) return null;
        double[] rgb = getRgbByHwb(h, w, b);
        return createColor(rgb[0], rgb[1], rgb[2], alpha);
      }
      default:
        return null;
    }
  }

  @Nullable
  private static Color parseColorText(@NotNull String text) {
    if (isHexColor(text)) {
      String hex = text.substring(1);
      // Short forms double each digit: "#f80" becomes "ff8800", giving 255, 136, 0, and "#f808"
      // adds alpha 0x88 = 136.
      if (hex.length() <= 4) {
        StringBuilder expanded = new StringBuilder();
        for (char c : hex.toCharArray()) expanded.append(c).append(c);
        hex = expanded.toString();
      }
      int r = Integer.parseInt(hex.substring(0, 2), 16);
      int g = Integer.parseInt(hex.substring(2, 4), 16);
      int b = Integer.parseInt(hex.substring(4, 6), 16);
      int a = hex.length() == 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 255;
      return new Color(r, g, b, a);
    }
    // Unknown names, and currentcolor, give null.
    return NAMED_COLORS.get(text.toLowerCase(Locale.ENGLISH));
  }

  /**
   * "0".."255" or "0%".."100%" as 0..255; -1 when it is neither.
   */
  private static int getRgbComponent(@NotNull String text) {
    if (text.endsWith("%")) {
      double percentage = getPercentageValue(text);
      // Percentages scale to 255, so "50%" gives round(127.5) = 128. Values over 100% go past 255
      // and are clamped later by createColor.
      return percentage == -1 ? -1 : (int)Math.round(percentage * 255);
    }
    try {
      double value = Double.parseDouble(text);
      // Plain numbers above 255 are capped ("300" gives 255), negatives are rejected, and
      // fractions are rounded.
      return value < 0 ? -1 : (int)Math.round(Math.min(value, 255));
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * "0.5" or "50%" as 0.5; NaN when it is neither.
   */
  private static double getAlphaValue(@NotNull String text) {
    if (text.endsWith("%")) {
      double percentage = getPercentageValue(text);
      // A negative percentage gives -1 from getPercentageValue and so NaN here. Other percentages
      // are not capped here; createColor clamps the resulting alpha.
      return percentage == -1 ? Double.NaN : percentage;
    }
    try {
      // Plain numbers are clamped into 0..1, so "1.5" gives 1.
      return Math.max(0, Math.min(1, Double.parseDouble(text)));
    }
    catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  /**
   * An unsigned percentage ("25%") as a fraction (0.25); -1 for anything else.
   */
  public static double getPercentageValue(@NotNull String text) {
    // Signed values are rejected, and "%" alone fails to parse and gives -1.
    if (!text.endsWith("%") || text.startsWith("+") || text.startsWith("-")) return -1;
    try {
      return Double.parseDouble(text.substring(0, text.length() - 1)) / 100;
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * A percentage that may be signed ("-10%") as a fraction (-0.1); NaN for anything else.
   */
  public static double getPercentageValueWithSign(@NotNull String text) {
    if (!text.endsWith("%")) return Double.NaN;
    String number = text.substring(0, text.length() - 1);
    // A '+' is dropped, while "-10%" keeps its sign and gives -0.1.
    if (number.startsWith("+")) number = number.substring(1);
    try {
      return Double.parseDouble(number) / 100;
    }
    catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  /**
   * A hue in degrees ("120", "120deg", also signed) as a fraction of the circle; -1 when it is not
   * a hue.
   */
  public static double getHueValue(@NotNull String text) {
    // Only a "deg" suffix is stripped, case-insensitively; other units fail to parse and give -1.
    // "120deg" gives 1/3, and values outside 0..360 are kept for getRgbByHsl to wrap.
    String number = StringUtil.trimEnd(StringUtil.toLowerCase(text), "deg");
    if (number.startsWith("+")) number = number.substring(1);
    try {
      return Double.parseDouble(number) / 360;
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * The color of 0..255 channels, each clamped to that range.
   */
  @NotNull
  public static Color createColor(int red, int green, int blue, int alpha) {
    return new Color(clamp(red), clamp(green), clamp(blue), clamp(alpha));
  }

  @NotNull
  public static Color createColor(int red, int green, int blue) {
    return createColor(red, green, blue, 255);
  }

  /**
   * The color of 0..1 channels, with a 0..255 alpha.
   */
  @NotNull
  public static Color createColor(double red, double green, double blue, int alpha) {
    // Channels in 0..1 are scaled and rounded first (0.5 gives 128); out-of-range values are then
    // clamped by the int overload.
    return createColor((int)Math.round(red * 255), (int)Math.round(green * 255), (int)Math.round(blue * 255), alpha);
  }

  @NotNull
  public static Color createColor(double red, double green, double blue) {
    return createColor(red, green, blue, 255);
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }

  @NotNull
  public static double[] getHslByRgb(int red, int green, int blue) {
    double r = red / 255.0;
    double g = green / 255.0;
    double b = blue / 255.0;
    double max = Math.max(r, Math.max(g, b));
    double min = Math.min(r, Math.min(g, b));
    // Lightness is the midpoint of the largest and smallest channel; gray (max == min) keeps hue
    // and saturation at 0.
    double l = (max + min) / 2;
    double h = 0;
    double s = 0;
    if (max != min) {
      double d = max - min;
      s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
      // Hue is found in sixths and then divided by 6. For pure green (0, 255, 0) max is g, so h =
      // (0 - 0) / 1 + 2 = 2, giving 1/3. The + 6 keeps the hue non-negative when red is largest
      // and blue exceeds green.
      if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
      else if (max == g) h = (b - r) / d + 2;
      else h = (r - g) / d + 4;
      h /= 6;
    }
    return new double[]{h, s, l};
  }

  @NotNull
  public static double[] getRgbByHsl(double h, double s, double l) {
    // Hue wraps into [0, 1), so 4/3 becomes 1/3; saturation and lightness are clamped.
    h = h - Math.floor(h);
    s = Math.max(0, Math.min(1, s));
    l = Math.max(0, Math.min(1, l));
    if (s == 0) return new double[]{l, l, l};
    double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
    double p = 2 * l - q;
    // Red and blue sample the hue a third ahead and a third behind. With h = 1/3, s = 1 and l =
    // 0.5, q = 1 and p = 0, and hueToRgb at 2/3, 1/3 and 0 gives 0, 1, 0 (green).
    return new double[]{hueToRgb(p, q, h + 1.0 / 3), hueToRgb(p, q, h), hueToRgb(p, q, h - 1.0 / 3)};
  }

  private static double hueToRgb(double p, double q, double t) {
    // One wrap is enough here, since getRgbByHsl offsets a hue in [0, 1) by at most a third.
    if (t < 0) t += 1;
    if (t > 1) t -= 1;
    // The channel rises from p to q over the first sixth, stays at q up to one half, falls back to
    // p by two thirds, and is p after that.
    if (t < 1.0 / 6) return p + (q - p) * 6 * t;
    if (t < 1.0 / 2) return q;
    if (t < 2.0 / 3) return p + (q - p) * (2.0 / 3 - t) * 6;
    return p;
  }

  @NotNull
  public static double[] getHwbByRgb(int red, int green, int blue) {
    double h = getHslByRgb(red, green, blue)[0];
    // Whiteness is the smallest channel and blackness is one minus the largest, both as fractions;
    // the hue is the HSL hue.
    double white = Math.min(red, Math.min(green, blue)) / 255.0;
    double black = 1 - Math.max(red, Math.max(green, blue)) / 255.0;
    return new double[]{h, white, black};
  }

  @NotNull
  public static double[] getRgbByHwb(double h, double w, double b) {
    w = Math.max(0, w);
    b = Math.max(0, b);
    // When whiteness plus blackness is 1 or more, the result is gray in their ratio: w = 0.6 and b
    // = 0.6 give 0.5.
    if (w + b >= 1) {
      double gray = w / (w + b);
      return new double[]{gray, gray, gray};
    }
    // Otherwise the fully saturated hue is scaled so that channel 0 maps to w and channel 1 maps
    // to 1 - b.
    double[] rgb = getRgbByHsl(h, 1, 0.5);
    for (int i = 0; i < 3; i++) {
      rgb[i] = rgb[i] * (1 - w - b) + w;
    }
    return rgb;
  }

  /**
   * The color written in the notation.
   */
  @NotNull
  public static String convertTo(@NotNull ColorDeclarationType type, @NotNull Color color) {
    // Alpha is rounded to two decimals: 128 gives 0.50196 and then 0.5.
    double alpha = Math.round(color.getAlpha() / 255.0 * 100) / 100.0;
    switch (type) {
      case RGB:
      case RGBA:
        // RGB still writes rgba when the color is not opaque; RGBA always writes the alpha.
        return color.getAlpha() < 255 || type == ColorDeclarationType.RGBA
               ? "rgba(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ", " + formatNumber(alpha) + ")"
               : "rgb(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")";
      case HSL:
      case HSLA: {
        double[] hsl = getHslByRgb(color.getRed(), color.getGreen(), color.getBlue());
        // Hue is written in whole degrees, and saturation and lightness in whole percent.
        String values = Math.round(hsl[0] * 360) + ", " + Math.round(hsl[1] * 100) + "%, " + Math.round(hsl[2] * 100) + "%";
        return color.getAlpha() < 255 || type == ColorDeclarationType.HSLA
               ? "hsla(" + values + ", " + formatNumber(alpha) + ")"
               : "hsl(" + values + ")";
      }
      case NAME:
        // Color.equals compares alpha too, so a name is used only for an exact match including
        // alpha. When several names share a color, whichever the HashMap yields first wins; with
        // no match the result is long hex.
        for (Map.Entry<String, Color> entry : NAMED_COLORS.entrySet()) {
          if (entry.getValue().equals(color)) return entry.getKey();
        }
        return toHex(color, false);
      case SHORT_HEX:
        return toHex(color, true);
      default:
        return toHex(color, false);
    }
  }

  @NotNull
  private static String toHex(@NotNull Color color, boolean shortIfPossible) {
    // Channels are written as lowercase two-digit hex, and alpha is appended only when it is below
    // 255.
    String hex = String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    if (color.getAlpha() < 255) hex += String.format("%02x", color.getAlpha());
    if (shortIfPossible) {
      boolean shortens = true;
      // Shortens only when every pair has matching digits: "ff8800" becomes "#f80" and "ff880088"
      // becomes "#f808".
      for (int i = 0; i < hex.length(); i += 2) {
        if (hex.charAt(i) != hex.charAt(i + 1)) shortens = false;
      }
      if (shortens) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) result.append(hex.charAt(i));
        return "#" + result;
      }
    }
    return "#" + hex;
  }

  @NotNull
  private static String formatNumber(double value) {
    // Whole values print without ".0", so 1.0 gives "1" and 0.5 gives "0.5".
    return value == Math.floor(value) ? String.valueOf((long)value) : String.valueOf(value);
  }
}
