package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NonNls;

/**
 * An angle: a number followed by an angle unit to choose.
 */
public class AngleUserLookup extends CssSuffixUserLookup {
  /**
   * The unit completion also offers these units after a typed number.
   */
  @NonNls public static final String[] SUFFIXES = {"deg", "rad", "grad", "turn"};

  public AngleUserLookup() {
    super("angle", SUFFIXES);
  }
}
