package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An attribute selector: "[name]", "[name=value]" and the other match forms.
 */
public interface CssAttribute extends CssSelectorSuffix {
  /**
   * Never null, also for a presence test such as "[name]", where the operation and value are null.
   */
  @NotNull
  String getAttributeName();

  /**
   * The match operator ("=", "~=", "|=", "^=", "$=", "*="), null for a presence test.
   */
  @Nullable
  String getOperation();

  /**
   * The value to match, unquoted; null for a presence test.
   */
  @Nullable
  String getValue();
}
