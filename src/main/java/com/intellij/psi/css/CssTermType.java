package com.intellij.psi.css;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The kind of value a term stands for: a length, a color, an identifier... The known kinds are the
 * constants of CssTermTypes.
 */
public final class CssTermType {
  public static final CssTermType UNKNOWN = new CssTermType("UNKNOWN");

  private final String myName;

  /**
   * No equals is defined and callers compare types with ==, so two instances with one name differ;
   * share constants.
   */
  public CssTermType(@NonNls @NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
