// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.markup;

import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.awt.Font;
import java.util.Objects;

/**
 * Holds no error stripe color and no extra effects, unlike the host's class, so equals and
 * hashCode compare only these five fields.
 */
public class TextAttributes implements Cloneable {
  private Color myForegroundColor;
  private Color myBackgroundColor;
  private Color myEffectColor;
  private EffectType myEffectType;
  private int myFontType;

  public TextAttributes() {
    this(null, null, null, null, Font.PLAIN);
  }

  public TextAttributes(@Nullable Color foregroundColor, @Nullable Color backgroundColor, @Nullable Color effectColor,
                        @Nullable EffectType effectType, int fontType) {
    myForegroundColor = foregroundColor;
    myBackgroundColor = backgroundColor;
    myEffectColor = effectColor;
    myEffectType = effectType;
    myFontType = fontType;
  }

  public Color getForegroundColor() {
    return myForegroundColor;
  }

  public Color getBackgroundColor() {
    return myBackgroundColor;
  }

  public int getFontType() {
    return myFontType;
  }

  @Override
  public TextAttributes clone() {
    try {
      return (TextAttributes)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TextAttributes)) return false;
    TextAttributes that = (TextAttributes)o;
    return myFontType == that.myFontType &&
           Objects.equals(myForegroundColor, that.myForegroundColor) &&
           Objects.equals(myBackgroundColor, that.myBackgroundColor) &&
           Objects.equals(myEffectColor, that.myEffectColor) &&
           myEffectType == that.myEffectType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myForegroundColor, myBackgroundColor, myEffectColor, myEffectType, myFontType);
  }
}
