package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NonNls;

/**
 * A frequency: a number followed by "hz" or "khz".
 */
public class FrequencyUserLookup extends CssSuffixUserLookup {
  /**
   * The unit completion also offers these units after a typed number.
   */
  @NonNls public static final String[] SUFFIXES = {"hz", "khz"};

  public FrequencyUserLookup() {
    super("frequency", SUFFIXES);
  }
}
