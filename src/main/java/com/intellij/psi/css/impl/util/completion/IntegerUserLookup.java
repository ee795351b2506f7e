/*
 * Item for a typed number; no prefix or suffix, starting at 0.
 */
package com.intellij.psi.css.impl.util.completion;

import org.jetbrains.annotations.NotNull;

/**
 * A plain number.
 */
public class IntegerUserLookup extends CssUserLookupBase {
  public IntegerUserLookup() {
    super("integer");
  }
}
