// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import org.jetbrains.annotations.Nullable;

/**
 * No value: the variable starts empty.
 */
public class EmptyNode extends Expression {
  @Override
  @Nullable
  public Result calculateResult(ExpressionContext context) {
    return null;
  }
}
