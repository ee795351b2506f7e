package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NotNull;

/**
 * A shape: rect() with its four offsets to fill in.
 */
public class ShapeUserLookup extends CssUserLookupBase {
  public ShapeUserLookup() {
    super("shape");
  }

  @NotNull
  @Override
  protected String getPrefix() {
    return "rect(";
  }

  @NotNull
  @Override
  public String getSuffix() {
    return ")";
  }

  @NotNull
  @Override
  protected String getDefaultValue() {
    // All four offsets form one template value, so they are edited as one piece of text.
    return "0, 0, 0, 0";
  }
}
