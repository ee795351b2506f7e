// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * complete(): leaves the variable empty and invokes completion in it; there is no completion popup here.
 */
public class CompleteMacro extends Macro {
  @Override
  public String getName() {
    return "complete";
  }

  @Override
  @Nullable
  public Result calculateResult(Expression @NotNull [] params, ExpressionContext context) {
    return null;
  }
}
