/*
 * Applies a single adjuster function, found as the function child of a PSI term, to a base AWT
 * Color and returns the adjusted color, or null whenever the function, its arguments or a
 * referenced color cannot be parsed. The entry method lowercases the function name and sends the
 * argument terms to one helper per channel family: RGB and alpha, hue, saturation and lightness,
 * whiteness and blackness, tint and shade, or blend. In the single-value helpers, argument text
 * starting with '+' or '-' is added to the base color's current channel, while unsigned text
 * replaces it. Tint, shade and blend interpolate linearly between two colors in RGB, HSL or HWB
 * and then put back the base color's alpha.
 */
package com.intellij.psi.css.impl.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.ColorUtil;

import java.awt.Color;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssPsiColorAdjustmentUtils {

  /**
   * Returns null when the term holds no function, the function has no argument list, or the name
   * is not one of the handled adjusters. The name is lowercased before dispatch, so "HUE" and
   * "hue" behave alike, and the helpers' own switches only have to match lowercase names.
   */
  @Nullable
  public static Color adjustColor(@NotNull Color color, @NotNull CssTerm term) {
    CssFunction function = PsiTreeUtil.getChildOfType(term, CssFunction.class);
    if (function == null) {
      return null;
    }
    CssTermList termList = function.getValue();
    if (termList == null) {
      return null;
    }
    CssTerm[] terms = termList.getTerms();

    String functionName = function.getName();
    functionName = StringUtil.toLowerCase(functionName);
    switch (functionName) {
      case "red":
      case "green":
      case "blue":
      case "a":
      case "alpha":
        return adjustRedGreenBlueAlpha(functionName, color, terms);
      case "hue":
      case "h":
        return adjustHue(color, terms);
      case "saturation":
      case "s":
      case "lightness":
      case "l":
        return adjustSaturationLightness(functionName, color, terms);
      case "whiteness":
      case "w":
      case "blackness":
      case "b":
        return adjustWhitenessBlackness(functionName, color, terms);
      case "tint":
      case "shade":
        return adjustTintShade(functionName, color, terms);
      case "blend":
        return adjustBlend(color, terms);
      default:
        return null;
    }
  }

  /**
   * Takes exactly one argument. Percentage text is scaled by 255 and rounded, so a fraction of 0.5
   * becomes 128; plain text must parse as an integer. The sign test looks at the text and not the
   * parsed value: with red at 100, "-30" gives 70 while "30" gives 30.
   */
  @Contract("_, _, null -> null")
  @Nullable
  private static Color adjustRedGreenBlueAlpha(@NotNull String functionName, @NotNull Color color, @Nullable CssTerm[] terms) {
    if (terms == null || terms.length != 1) {
      return null;
    }

    String text = terms[0].getText().trim();
    int value;
    if (StringUtil.endsWithChar(text, '%')) {
      double percentageValue = CssPsiColorUtil.getPercentageValueWithSign(text);
      if (Double.isNaN(percentageValue)) {
        return null;
      }
      // Percentages map onto the same 0 to 255 range as integer channel values, so "alpha(50%)"
      // and "alpha(128)" land on the same alpha.
      value = (int)Math.round(255 * percentageValue);
    }
    else {
      value = StringUtil.parseInt(text, Integer.MIN_VALUE);
      if (value == Integer.MIN_VALUE) {
        return null;
      }
    }

    // functionName is already lowercased by adjustColor, and only these names reach here.
    switch (functionName) {
      case "red":
        if (StringUtil.startsWithChar(text, '+') || StringUtil.startsWithChar(text, '-')) {
          value += color.getRed();
        }
        return CssPsiColorUtil.createColor(value, color.getGreen(), color.getBlue(), color.getAlpha());
      case "green":
        if (StringUtil.startsWithChar(text, '+') || StringUtil.startsWithChar(text, '-')) {
          value += color.getGreen();
        }
        return CssPsiColorUtil.createColor(color.getRed(), value, color.getBlue(), color.getAlpha());
      case "blue":
        if (StringUtil.startsWithChar(text, '+') || StringUtil.startsWithChar(text, '-')) {
          value += color.getBlue();
        }
        return CssPsiColorUtil.createColor(color.getRed(), color.getGreen(), value, color.getAlpha());
      case "a":
      case "alpha":
        if (StringUtil.startsWithChar(text, '+') || StringUtil.startsWithChar(text, '-')) {
          value += color.getAlpha();
        }
        return CssPsiColorUtil.createColor(color.getRed(), color.getGreen(), color.getBlue(), value);

      default:
        return null;
    }
  }

  /**
   * Takes one hue argument; getHueValue signals failure with -1. For relative text the offset is
   * added to the current hue and the sum is wrapped by the %360 step. For example, 0.9 plus 0.2 is
   * 1.1, which becomes 396, then 36, then 0.1. Saturation, lightness and alpha of the base color
   * are kept.
   */
  @Contract("_, null -> null")
  @Nullable
  private static Color adjustHue(@NotNull Color color, @Nullable CssTerm[] terms) {
    if (terms == null || terms.length != 1) {
      return null;
    }

    String text = terms[0].getText().trim();
    double d = CssPsiColorUtil.getHueValue(text);
    if (d == -1) {
      return null;
    }

    double[] hsl = CssPsiColorUtil.getHslByRgb(color.getRed(), color.getGreen(), color.getBlue());
    if (StringUtil.startsWithChar(text, '+') || StringUtil.startsWithChar(text, '-')) {
      d += hsl[0];
      d = (d * 360) % 360 / 360;
    }
    double[] rgb = CssPsiColorUtil.getRgbByHsl(d, hsl[1], hsl[2]);
    return CssPsiColorUtil.createColor(rgb[0], rgb[1], rgb[2], color.getAlpha());
  }
  
  /**
   * Reads one signed percentage, with NaN meaning unparsable, and rebuilds the color from HSL with
   * one component replaced. Relative values are clamped to [0, 1]: saturation 0.4 with "-50%"
   * gives -0.1, which is clamped to 0. Absolute values are passed to getRgbByHsl unclamped.
   */
  @Contract("_, _, null -> null")
  @Nullable
  private static Color adjustSaturationLightness(@NotNull String functionName, @NotNull Color color, @Nullable CssTerm[] terms) {
    if (terms == null || terms.length != 1) {
      return null;
    }

    String text = terms[0].getText().trim();
    double d = CssPsiColorUtil.getPercentageValueWithSign(text);
    if (Double.isNaN(d)) {
      return null;
    }

    double[] hsl = CssPsiColorUtil.getHslByRgb(color.getRed(), color.getGreen(), color.getBlue());
    switch (functionName) {
      case "saturation":
      case "s":
        if (StringUtil.startsWithChar(text, '+') || StringUtil.startsWithChar(text, '-')) {
          d = Math.min(Math.max(d + hsl[1], 0), 1);
        }
        double[] rgb = CssPsiColorUtil.getRgbByHsl(hsl[0], d, hsl[2]);
        return CssPsiColorUtil.createColor(rgb[0], rgb[1], rgb[2], color.getAlpha());

      case "lightness":
      case "l":
        if (StringUtil.startsWithChar(text, '+') || StringUtil.startsWithChar(text, '-')) {
          d = Math.min(Math.max(d + hsl[2], 0), 1);
        }
        rgb = CssPsiColorUtil.getRgbByHsl(hsl[0], hsl[1], d);
        return CssPsiColorUtil.createColor(rgb[0], rgb[1], rgb[2], color.getAlpha());

      default:
        return null;
    }
  }
  
  /**
   * Works like the saturation and lightness helper but in HWB: index 1 of the converted array is
   * whiteness and index 2 is blackness, and relative sums are clamped to [0, 1] in the same way.
   */
  @Contract("_, _, null -> null")
  @Nullable
  private static Color adjustWhitenessBlackness(@NotNull String functionName, @NotNull Color color, @Nullable CssTerm[] terms) {
    if (terms == null || terms.length != 1) {
      return null;
    }

    String text = terms[0].getText().trim();
    double d = CssPsiColorUtil.getPercentageValueWithSign(text);
    if (Double.isNaN(d)) {
      return null;
    }

    double[] hwb = CssPsiColorUtil.getHwbByRgb(color.getRed(), color.getGreen(), color.getBlue());
    switch (functionName) {
      case "whiteness":
      case "w":
        if (StringUtil.startsWithChar(text, '+') || StringUtil.startsWithChar(text, '-')) {
          d = Math.min(Math.max(d + hwb[1], 0), 1);
        }
        double[] rgb = CssPsiColorUtil.getRgbByHwb(hwb[0], d, hwb[2]);
        return CssPsiColorUtil.createColor(rgb[0], rgb[1], rgb[2], color.getAlpha());

      case "blackness":
      case "b":
        if (StringUtil.startsWithChar(text, '+') || StringUtil.startsWithChar(text, '-')) {
          d = Math.min(Math.max(d + hwb[2], 0), 1);
        }
        rgb = CssPsiColorUtil.getRgbByHwb(hwb[0], hwb[1], d);
        return CssPsiColorUtil.createColor(rgb[0], rgb[1], rgb[2], color.getAlpha());

      default:
        return null;
    }
  }
  
  /**
   * Mixes the base color toward white for tint or toward black for shade by the unsigned
   * percentage, where -1 marks an unparsable value. The blend drops alpha, so the original alpha
   * is reapplied afterwards.
   */
  @Contract("_, _, null -> null")
  @Nullable
   private static Color adjustTintShade(@NotNull String functionName, @NotNull Color color, @Nullable CssTerm[] terms) {
    if (terms == null || terms.length != 1) {
      return null;
    }
    if (!functionName.equals("tint") && !functionName.equals("shade")) {
      return null;
    }

    String text = terms[0].getText().trim();
    double d = CssPsiColorUtil.getPercentageValue(text);
    if (d == -1) {
      return null;
    }

    return ColorUtil.toAlpha(blendColorsInRgb(color, functionName.equals("tint") ? Color.WHITE : Color.BLACK, d), color.getAlpha());
  }

  /**
   * Expects terms in the order mix color, percentage and an optional color-space name, defaulting
   * to rgb. The percentage and the space name are checked before the mix color is resolved, so a
   * bad percentage returns null without looking at terms[0].
   */
  @Contract("_, null -> null")
  @Nullable
  private static Color adjustBlend(@NotNull Color color, @Nullable CssTerm[] terms) {
    if (terms == null || terms.length != 2 && terms.length != 3) {
      return null;
    }

    String text = terms[1].getText().trim();
    double d = CssPsiColorUtil.getPercentageValue(text);
    if (d == -1) {
      return null;
    }

    String colorSpace = "rgb";
    if (terms.length == 3) {
      colorSpace = StringUtil.toLowerCase(terms[2].getText());
      if (!colorSpace.equals("rgb") && !colorSpace.equals("hsl") && !colorSpace.equals("hwb")) {
        return null;
      }
    }

    // The mix color must resolve to a concrete color; otherwise the whole adjustment is null.
    Color mix = CssPsiColorUtil.getColorInClassicCss(terms[0]);
    if (mix == null) {
      return null;
    }
    switch (colorSpace) {
      case "rgb":
        return ColorUtil.toAlpha(blendColorsInRgb(color, mix, d), color.getAlpha());
      case "hsl":
        return ColorUtil.toAlpha(blendColorsInHsl(color, mix, d), color.getAlpha());
      case "hwb":
        return ColorUtil.toAlpha(blendColorsInHwb(color, mix, d), color.getAlpha());
    }
    return null;
  }

  /**
   * Interpolates each RGB channel separately. The result is built without alpha, which is why
   * every caller wraps it in ColorUtil.toAlpha.
   */
  @NotNull
  private static Color blendColorsInRgb(@NotNull Color base, @NotNull Color mix, double d) {
    int red = blendRgb(base.getRed(), mix.getRed(), d);
    int green = blendRgb(base.getGreen(), mix.getGreen(), d);
    int blue = blendRgb(base.getBlue(), mix.getBlue(), d);

    return CssPsiColorUtil.createColor(red, green, blue);
  }

  /**
   * Converts both colors to HSL and interpolates each component linearly. Hue is not taken around
   * the shorter arc, so hues 0.9 and 0.1 at d = 0.5 give 0.5 rather than 0.0.
   */
  @NotNull
  private static Color blendColorsInHsl(@NotNull Color base, @NotNull Color mix, double d) {
    double[] baseHsl = CssPsiColorUtil.getHslByRgb(base.getRed(), base.getGreen(), base.getBlue());
    double[] mixHsl = CssPsiColorUtil.getHslByRgb(mix.getRed(), mix.getGreen(), mix.getBlue());

    double h = blend(baseHsl[0], mixHsl[0], d);
    double s = blend(baseHsl[1], mixHsl[1], d);
    double l = blend(baseHsl[2], mixHsl[2], d);
    double[] rgb = CssPsiColorUtil.getRgbByHsl(h, s, l);

    return CssPsiColorUtil.createColor(rgb[0], rgb[1], rgb[2]);
  }

  /**
   * Same scheme as the HSL blend, using hue, whiteness and blackness.
   */
  @NotNull
  private static Color blendColorsInHwb(@NotNull Color base, @NotNull Color mix, double d) {
    double[] baseHwb = CssPsiColorUtil.getHwbByRgb(base.getRed(), base.getGreen(), base.getBlue());
    double[] mixHwb = CssPsiColorUtil.getHwbByRgb(mix.getRed(), mix.getGreen(), mix.getBlue());

    double h = blend(baseHwb[0], mixHwb[0], d);
    double w = blend(baseHwb[1], mixHwb[1], d);
    double b = blend(baseHwb[2], mixHwb[2], d);
    double[] rgb = CssPsiColorUtil.getRgbByHwb(h, w, b);

    return CssPsiColorUtil.createColor(rgb[0], rgb[1], rgb[2]);
  }

  /**
   * Linear interpolation: d = 0 returns base and d = 1 returns mix.
   */
  private static double blend(double base, double mix, double d) {
    return mix * d + base * (1 - d);
  }

  /**
   * Rounds to the nearest integer with halves going up, so blending 0 toward 255 at d = 0.5 gives
   * 128.
   */
  private static int blendRgb(int base, int mix, double d) {
    return (int)Math.round(mix * d + base * (1 - d));
  }
}
