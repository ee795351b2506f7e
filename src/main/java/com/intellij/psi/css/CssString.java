package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

/**
 * A quoted string.
 */
public interface CssString extends CssElement {
  /**
   * The text between the quotes.
   */
  @NotNull
  String getValue();
}
