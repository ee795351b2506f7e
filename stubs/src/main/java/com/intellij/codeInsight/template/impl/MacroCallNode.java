// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A call of a macro with its parameters.
 */
public class MacroCallNode extends Expression {
  private final Macro myMacro;
  private final List<Expression> myParameters = new ArrayList<>();

  public MacroCallNode(@NotNull Macro macro) {
    myMacro = macro;
  }

  public void addParameter(@NotNull Expression parameter) {
    myParameters.add(parameter);
  }

  @Override
  @Nullable
  public Result calculateResult(ExpressionContext context) {
    return myMacro.calculateResult(myParameters.toArray(new Expression[0]), context);
  }

  @Override
  @Nullable
  public Result calculateQuickResult(ExpressionContext context) {
    return myMacro.calculateQuickResult(myParameters.toArray(new Expression[0]), context);
  }

  @Override
  public LookupElement @Nullable [] calculateLookupItems(@NotNull ExpressionContext context) {
    return myMacro.calculateLookupItems(myParameters.toArray(new Expression[0]), context);
  }
}
