// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the value of a template variable, and the choices offered for it.
 */
public abstract class Expression {
  @Nullable
  public abstract Result calculateResult(ExpressionContext context);

  /**
   * The value while the template is being set up; by default the same as {@link #calculateResult}.
   */
  @Nullable
  public Result calculateQuickResult(ExpressionContext context) {
    return calculateResult(context);
  }

  public LookupElement @Nullable [] calculateLookupItems(@NotNull ExpressionContext context) {
    return null;
  }
}
