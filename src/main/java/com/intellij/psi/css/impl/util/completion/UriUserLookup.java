package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NotNull;

/**
 * An address: url() with the address to fill in.
 */
public class UriUserLookup extends CssUserLookupBase {
  public UriUserLookup() {
    super("uri");
  }

  @NotNull
  @Override
  protected String getPrefix() {
    return "url(";
  }

  @NotNull
  @Override
  public String getSuffix() {
    return ")";
  }

  @NotNull
  @Override
  protected String getDefaultValue() {
    // Starts as an empty quoted string, giving url("") with both quotes selected.
    return "\"\"";
  }
}
