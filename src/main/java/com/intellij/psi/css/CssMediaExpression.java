package com.intellij.psi.css;

import org.jetbrains.annotations.Nullable;

/**
 * A parenthesised media feature test: "(min-width: 100px)".
 */
public interface CssMediaExpression extends CssElement {
  /**
   * Shared empty array for returns with no media expressions.
   */
  CssMediaExpression[] EMPTY_ARRAY = new CssMediaExpression[0];

  /**
   * The name of the tested feature, null when the expression holds none.
   */
  @Nullable
  String getFeatureName();
}
