package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NonNls;

/**
 * A time: a number followed by "s" or "ms".
 */
public class TimeUserLookup extends CssSuffixUserLookup {
  /**
   * The unit completion and isTimeSuffix both read this list.
   */
  @NonNls public static final String[] SUFFIXES = {"s", "ms"};

  public TimeUserLookup() {
    super("time", SUFFIXES);
  }

  /**
   * Whether the text is a time unit, ignoring case.
   */
  public static boolean isTimeSuffix(@NonNls String text) {
    // Case is ignored, so "MS" counts, and null gives false.
    for (String suffix : SUFFIXES) {
      if (suffix.equalsIgnoreCase(text)) return true;
    }
    return false;
  }
}
