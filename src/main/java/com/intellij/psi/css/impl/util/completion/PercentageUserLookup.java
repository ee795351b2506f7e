/*
 * Item for a typed number that the template closes with "%", starting from the base value 0.
 */
package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NotNull;

/**
 * A percentage: a number followed by "%".
 */
public class PercentageUserLookup extends CssUserLookupBase {
  public PercentageUserLookup() {
    super("percentage");
  }

  @NotNull
  @Override
  public String getSuffix() {
    return "%";
  }
}
