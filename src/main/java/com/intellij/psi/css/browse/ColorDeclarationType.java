package com.intellij.psi.css.browse;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The notation a color is written in, so a changed color can be written back the same way.
 */
public enum ColorDeclarationType {
  SHORT_HEX,
  HEX,
  NAME,
  RGB,
  RGBA,
  HSL,
  HSLA;

  /**
   * The notation of the color term (or of the function or token in it); HEX when it cannot be told.
   */
  @NotNull
  public static ColorDeclarationType fromColorTerm(@Nullable PsiElement colorTerm) {
    if (colorTerm == null) return HEX;
    // The term may be the function itself or an element that wraps one.
    CssFunction function = colorTerm instanceof CssFunction ? (CssFunction)colorTerm : PsiTreeUtil.findChildOfType(colorTerm, CssFunction.class);
    if (function != null) {
      switch (StringUtil.toLowerCase(function.getName())) {
        case "rgb":
          return RGB;
        case "rgba":
          return RGBA;
        case "hsl":
          return HSL;
        case "hsla":
          return HSLA;
        default:
          // Other functions give HEX, the default notation.
          return HEX;
      }
    }
    String text = colorTerm.getText().trim();
    // Up to four digits after "#" counts as short: "#fff" and "#ffff" are SHORT_HEX, "#ffffff" is
    // HEX.
    if (text.startsWith("#")) return text.length() <= 5 ? SHORT_HEX : HEX;
    return NAME;
  }
}
