package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NonNls;

/**
 * A resolution: a number followed by a resolution unit.
 */
public class ResolutionUserLookup extends CssSuffixUserLookup {
  /**
   * The unit completion also offers these units after a typed number.
   */
  @NonNls public static final String[] SUFFIXES = {"dpi", "dpcm", "dppx"};

  public ResolutionUserLookup() {
    super("resolution", SUFFIXES);
  }
}
