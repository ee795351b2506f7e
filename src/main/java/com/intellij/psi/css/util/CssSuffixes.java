/*
 * Lists the length units a CSS length value may carry, in one shared array.
 */
package com.intellij.psi.css.util;

import org.jetbrains.annotations.NonNls;

/**
 * Units of CSS values.
 */
public final class CssSuffixes {
  @NonNls public static final String[] LENGTH_SUFFIXES = {
    "px", "em", "rem", "ex", "ch", "vw", "vh", "vmin", "vmax", "cm", "mm", "in", "pt", "pc"
  };

  private CssSuffixes() {
  }
}
