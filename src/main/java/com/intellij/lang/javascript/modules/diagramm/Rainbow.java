/*
 * Supplies fixed palettes of JBColor shades grouped by hue, each with a darker and a light
 * variant, and hands out colors from chosen palettes one at a time. Each ColorGroup constant wraps
 * one palette array, and its name decides whether it counts as light. createGenerator picks groups
 * with the caller's selector, drops those whose lightness does not match the light flag, and can
 * map every color through a transformer. It pools the results into one list and shuffles it. It
 * returns a ColorGenerator that walks that list and starts over at the end, so callers can ask for
 * colors forever.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.openapi.util.Condition;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generator of "optimal" colors array
 *
 */
public class Rainbow {
  /**
   * Each entry passes the light-theme color and then the dark-theme color to JBColor; here both
   * are the same, so these shades do not change with the IDE theme.
   */
  public static final JBColor[] BLUE = {
    new JBColor(new Color(0x4169E1),new Color(0x4169E1)),
    new JBColor(new Color(0x1C86EE),new Color(0x1C86EE)),
    new JBColor(new Color(0x4682B4),new Color(0x4682B4)),
    new JBColor(new Color(0x63B8FF),new Color(0x63B8FF)),
    new JBColor(new Color(0x00BFFF),new Color(0x00BFFF)),      // h=195
    new JBColor(new Color(0x33A1C9),new Color(0x33A1C9)),
    new JBColor(new Color(0x00F5FF),new Color(0x00F5FF)),
    new JBColor(new Color(0x00CDCD),new Color(0x00CDCD)),
    new JBColor(new Color(0x03A89E),new Color(0x03A89E)),
  };
  public static final JBColor[] LIGHT_BLUE = {
    new JBColor(new Color(0xBFEFFF),new Color(0xBFEFFF)),
    new JBColor(new Color(0xBBFFFF),new Color(0xBBFFFF)),
    new JBColor(new Color(0xD0F3FF),new Color(0xD0F3FF)),
    new JBColor(new Color(0xE0F8F8),new Color(0xE0F8F8)),
    new JBColor(new Color(0xD7FFF5),new Color(0xD7FFF5)),
  };
  /**
   * Built from the Gray constants rather than hex values, stepping down by ten from Gray._100 to
   * Gray._40, with the same shade for both themes.
   */
  public static final JBColor[] GRAY={
    new JBColor(Gray._100,Gray._100),
    new JBColor(Gray._90,Gray._90),
    new JBColor(Gray._80,Gray._80),
    new JBColor(Gray._70,Gray._70),
    new JBColor(Gray._60,Gray._60),
    new JBColor(Gray._50,Gray._50),
    new JBColor(Gray._40,Gray._40),
  };

  /**
   * Its group name, grayForDarculaBg, does not start with "light", so createGenerator only uses it
   * when the light flag is false.
   */
  public static final JBColor[] GRAY_FOR_DARCULA_BG={
    new JBColor(new Color(0x3F565C), new Color(0x3F565C)),
    new JBColor(new Color(0x35484D), new Color(0x35484D)),
    new JBColor(new Color(0x2C3C40), new Color(0x2C3C40)),
  };

  /**
   * Its group name starts with "light", so createGenerator only uses it when the light flag is
   * true.
   */
  public static final JBColor[] LIGHT_GRAY = {
    new JBColor(Gray._250,Gray._250),
    new JBColor(Gray._240,Gray._240),
    new JBColor(Gray._230,Gray._230),
    new JBColor(Gray._220,Gray._220),
    new JBColor(Gray._210,Gray._210),
    new JBColor(Gray._200,Gray._200),
  };

  /**
   * Only the first entry gives a different color for the dark theme; the rest use one color for
   * both.
   */
  public static final JBColor[] RED = {
    new JBColor(new Color(0xCD8C95),new Color(0xB4757E)),
    new JBColor(new Color(0xEE6AA7),new Color(0xEE6AA7)),
    new JBColor(new Color(0xCD6090),new Color(0xCD6090)),
    new JBColor(new Color(0xCD3278),new Color(0xCD3278)),
    new JBColor(new Color(0xFF3030),new Color(0xFF3030)),
    new JBColor(new Color(0xFF6A6A),new Color(0xFF6A6A)),
    new JBColor(new Color(0xB22222),new Color(0xB22222)),
    new JBColor(new Color(0xCD0000),new Color(0xCD0000)),
  };
  public static final JBColor[] LIGHT_RED = {
    new JBColor(new Color(0xFFD9E0),new Color(0xFFD9E0)),
    new JBColor(new Color(0xFFD9F1),new Color(0xFFD9F1)),
    new JBColor(new Color(0xFFEBE6),new Color(0xFFEBE6)),
    new JBColor(new Color(0xFED5D4),new Color(0xFED5D4)),
    new JBColor(new Color(0xFFAEB9),new Color(0xFFAEB9)),
    new JBColor(new Color(0xFFB5C5),new Color(0xFFB5C5)),
  };
  /**
   * The first two entries have separate dark-theme colors; the last two do not.
   */
  public static final JBColor[] VIOLET = {
    new JBColor(new Color(0xFF83FA),new Color(0xEE77E9)),
    new JBColor(new Color(0xE066FF),new Color(0xCF62EE)),
    new JBColor(new Color(0xBF3EFF),new Color(0xBF3EFF)),
    new JBColor(new Color(0x912CEE),new Color(0x912CEE)),
  };
  public static final JBColor[] LIGHT_VIOLET = {
    new JBColor(new Color(0xFFE2F7),new Color(0xFFE2F7)),
    new JBColor(new Color(0xEBE5FF),new Color(0xEBE5FF)),
    new JBColor(new Color(0xFFD6F1),new Color(0xFFD6F1)),
    new JBColor(new Color(0xD2D1EE),new Color(0xD2D1EE)),
    new JBColor(new Color(0xEECEE6),new Color(0xEECEE6)),
  };
  public static final JBColor[] GREEN = {
    new JBColor(new Color(0x00FA9A),new Color(0x00FA9A)),     // h=157
    new JBColor(new Color(0x008B45),new Color(0x008B45)),
    new JBColor(new Color(0x00C957),new Color(0x00C957)),     // h=146
    new JBColor(new Color(0x7CCD7C),new Color(0x7CCD7C)),     // h=120
    new JBColor(new Color(0x7CFC00),new Color(0x7CFC00)),
    new JBColor(new Color(0xCAFF70),new Color(0xCAFF70)),     // h=82
    new JBColor(new Color(0xADFF2F),new Color(0xADFF2F)),     // h=84
    new JBColor(new Color(0x9ACD32),new Color(0x9ACD32)),
    new JBColor(new Color(0x8B8B00),new Color(0x8B8B00)),
  };
  /**
   * 0xCAFF70 appears here and in GREEN; because the two groups differ in lightness, one generator
   * never pools both copies.
   */
  public static final JBColor[] LIGHT_GREEN = {
    new JBColor(new Color(0xDEFFC0),new Color(0xDEFFC0)),
    new JBColor(new Color(0xCAFF70),new Color(0xCAFF70)),     // h=82
    new JBColor(new Color(0xBAFAD1),new Color(0xBAFAD1)),
    new JBColor(new Color(0xA6F9BD),new Color(0xA6F9BD)),
    new JBColor(new Color(0xBDCD93),new Color(0xBDCD93)),
    new JBColor(new Color(0xCEE0CC),new Color(0xCEE0CC)),
  };
  public static final JBColor[] YELLOW = {
    new JBColor(new Color(0xFFFF00),new Color(0xFFFF00)),     // h=60
    new JBColor(new Color(0xEEEE00),new Color(0xEEEE00)),     // h=60
    new JBColor(new Color(0xFFEC8B),new Color(0xFFEC8B)),
    new JBColor(new Color(0xEEDC82),new Color(0xEEDC82)),
    new JBColor(new Color(0xFFD700),new Color(0xFFD700))  ,
    new JBColor(new Color(0xEEC900),new Color(0xEEC900)),
  };
  public static final JBColor[] LIGHT_YELLOW = {
    new JBColor(new Color(0xFBFFD5),new Color(0xFBFFD5)),
    new JBColor(new Color(0xFFF68F),new Color(0xFFF68F)),
    new JBColor(new Color(0xE6EEAE),new Color(0xE6EEAE)),
    new JBColor(new Color(0xFFEBC3),new Color(0xFFEBC3)),
    new JBColor(new Color(0xFFFFAA),new Color(0xFFFFAA)),
  };
  public static final JBColor[] BROWN = {
    new JBColor(new Color(0xCDBE70),new Color(0xCDBE70)),
    new JBColor(new Color(0xE3CF57),new Color(0xE3CF57)),
    new JBColor(new Color(0xCDAD00),new Color(0xCDAD00)),
    new JBColor(new Color(0x8B7500),new Color(0x8B7500)),
    new JBColor(new Color(0xCD9B1D),new Color(0xCD9B1D)),
    new JBColor(new Color(0x8B6914),new Color(0x8B6914)),
    new JBColor(new Color(0xB8860B),new Color(0xB8860B)),
  };
  public static final JBColor[] LIGHT_BROWN = {
    new JBColor(new Color(0xE3CF57),new Color(0xE3CF57)),
    new JBColor(new Color(0xDFC898),new Color(0xDFC898)),
    new JBColor(new Color(0xB8AD66),new Color(0xB8AD66)),
  };
  /**
   * 0xFFA500 appears twice in this array, so a generator that includes orange holds it twice and
   * returns it twice per cycle.
   */
  public static final JBColor[] ORANGE = {
    new JBColor(new Color(0xFFA500),new Color(0xFFA500)),
    new JBColor(new Color(0xEEB422),new Color(0xEEB422)),
    new JBColor(new Color(0xCD950C),new Color(0xCD950C)),
    new JBColor(new Color(0xFFA500),new Color(0xFFA500)),    // h=39
    new JBColor(new Color(0xFF7F00),new Color(0xFF7F00)),
    new JBColor(new Color(0xFF7F24),new Color(0xFF7F24)),    // h=25
    new JBColor(new Color(0xCD6600),new Color(0xCD6600)),
  };
  public static final JBColor[] LIGHT_ORANGE = {
    new JBColor(new Color(0xFFC594),new Color(0xFFC594)),
    new JBColor(new Color(0xFFD2A0),new Color(0xFFD2A0)),
  };

  /**
   * A stateful source of colors: each call moves on to the next color instead of repeating the
   * last one.
   */
  public interface ColorGenerator{
    Color getColor();
  }

  /**
   * createGenerator splits groups by whether name() starts with "light", so renaming a constant
   * changes which calls can select it.
   */
  public static enum ColorGroup{
    orange(ORANGE), red(RED), violet(VIOLET), green(GREEN), yellow(YELLOW), brown(BROWN), blue(BLUE), gray(GRAY), grayForDarculaBg(GRAY_FOR_DARCULA_BG),
    light_orange(LIGHT_ORANGE), light_red(LIGHT_RED), light_violet(LIGHT_VIOLET), light_green(LIGHT_GREEN), light_yellow(LIGHT_YELLOW),
    light_brown(LIGHT_BROWN), light_blue(LIGHT_BLUE), light_gray(LIGHT_GRAY);

    private final JBColor[] myGroup;

    ColorGroup(final JBColor[] group) {
      myGroup = group;
    }

    /**
     * Returns the same array object as the matching public constant, so any change made through it
     * is seen by every user of that palette.
     */
    public JBColor[] getGroup() {
      return myGroup;
    }
  }

  /**
   * The selector decides which groups are considered at all, and the light flag then keeps only
   * light or only non-light groups. For example, if the selector accepts red and light_red and
   * light is true, only the six LIGHT_RED colors are pooled. A null transformer leaves the colors
   * as they are.
   */
  public static ColorGenerator createGenerator(@NotNull final Condition<? super ColorGroup> selector, @Nullable final Convertor<? super JBColor,? extends JBColor> transformer, final boolean light) {
    // Groups are collected in enum declaration order, but the later shuffle removes that order
    // from the output.
    final List<ColorGroup> groups = Arrays.stream(ColorGroup.values()).filter(c -> selector.value(c)).collect(Collectors.toList());
    List<Color> colors = new ArrayList<>();
    for (ColorGroup group : groups) {
      final boolean lightName = group.name().startsWith("light");
      // Skips a group whenever its lightness differs from the request; this works like an
      // exclusive-or of the two booleans.
      if (light && !lightName || !light && lightName) continue;

      List<JBColor> list = Arrays.asList(group.getGroup());
      if (transformer != null) {
        // The transformer is applied to every color in the group, and its results replace the
        // palette entries only in this pool, not in the shared arrays.
        list = ContainerUtil.map(list, color -> transformer.convert(color));
      }
      colors.addAll(list);
    }

    // Shuffled with a default random source, so two generators built from the same arguments
    // usually give different sequences.
    Collections.shuffle(colors);

    return new ColorGenerator() {
      // Starts at -1 so that the increment in the first call yields index 0.
      private int idx = -1;

      @Override
      public Color getColor() {
        ++idx;
        // Wraps past the last index. With 6 pooled colors, calls 1 to 6 return indices 0 to 5 and
        // call 7 returns index 0 again. If nothing was pooled, idx becomes 0 and get(0) throws
        // IndexOutOfBoundsException.
        if(idx > colors.size() - 1) idx = 0;
        return colors.get(idx);
      }
    };
  }
}
