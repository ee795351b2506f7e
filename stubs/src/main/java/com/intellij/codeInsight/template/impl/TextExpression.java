// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import org.jetbrains.annotations.NotNull;

/**
 * A fixed text value.
 */
public class TextExpression extends Expression {
  private final String myText;

  public TextExpression(@NotNull String text) {
    myText = text;
  }

  @Override
  @NotNull
  public Result calculateResult(ExpressionContext context) {
    return new TextResult(myText);
  }
}
