package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NonNls;

/**
 * A length: a number followed by a length unit to choose.
 */
public class LengthUserLookup extends CssSuffixUserLookup {
  /**
   * The unit completion takes its length units from another list, so a unit added here does not
   * show there.
   */
  @NonNls public static final String[] SUFFIXES = {"px", "em", "rem", "%", "ex", "ch", "vw", "vh", "vmin", "vmax", "cm", "mm", "in", "pt", "pc"};

  public LengthUserLookup() {
    super("length", SUFFIXES);
  }
}
