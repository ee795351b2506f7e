// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value of another variable of the template, or, before it has one, the value of the initial expression.
 */
public class VariableNode extends Expression {
  private final String myName;
  private final Expression myInitialValue;

  public VariableNode(@NotNull String name, @Nullable Expression initialValue) {
    myName = name;
    myInitialValue = initialValue;
  }

  @Override
  @Nullable
  public Result calculateResult(ExpressionContext context) {
    if (context instanceof TemplateState.Context) {
      Result value = ((TemplateState.Context)context).getVariableValue(myName);
      if (value != null) {
        return value;
      }
    }
    return myInitialValue == null ? null : myInitialValue.calculateResult(context);
  }

  @Override
  public LookupElement @Nullable [] calculateLookupItems(@NotNull ExpressionContext context) {
    return myInitialValue == null ? null : myInitialValue.calculateLookupItems(context);
  }
}
