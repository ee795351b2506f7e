/*
 * Holds the misc unit suffixes, with s as the preferred one, and tests a string against them
 * without regard to case.
 */
package com.intellij.psi.css.impl.util.completion;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Arrays;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class MiscUserLookup {

  @NonNls public static final String PREFERRED_MISC_SUFFIX = "s";

  @NonNls public static final String[] MISC_SUFFIXES = {
    "s", "ms", "hz", "khz"
  };

  public static boolean isMiscSuffix(@NotNull final String s) {
    // The input is lower-cased first, so "MS" and "Khz" both match.
    return Arrays.asList(MISC_SUFFIXES).contains(StringUtil.toLowerCase(s));
  }
}
