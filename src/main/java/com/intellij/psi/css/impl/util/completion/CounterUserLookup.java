package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NotNull;

/**
 * A counter() value with the counter name to fill in.
 */
public class CounterUserLookup extends CssUserLookupBase {
  /**
   * Choosing this gives "counter(name)" with "name" selected for the user to replace.
   */
  public CounterUserLookup() {
    super("counter");
  }

  @NotNull
  @Override
  protected String getPrefix() {
    return "counter(";
  }

  @NotNull
  @Override
  public String getSuffix() {
    return ")";
  }

  @NotNull
  @Override
  protected String getDefaultValue() {
    return "name";
  }
}
