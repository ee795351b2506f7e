// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.macro;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * enum(a, b, ...): the first parameter's value, with all of them offered as choices.
 */
public class EnumMacro extends Macro {
  @Override
  public String getName() {
    return "enum";
  }

  @Override
  @Nullable
  public Result calculateResult(Expression @NotNull [] params, ExpressionContext context) {
    return params.length == 0 ? null : params[0].calculateResult(context);
  }

  @Override
  public LookupElement @Nullable [] calculateLookupItems(Expression @NotNull [] params, ExpressionContext context) {
    if (params.length < 2) {
      return null;
    }
    List<LookupElement> result = new ArrayList<>();
    for (Expression param : params) {
      Result value = param.calculateResult(context);
      if (value != null) {
        result.add(LookupElementBuilder.create(value.toString()));
      }
    }
    return result.toArray(LookupElement.EMPTY_ARRAY);
  }
}
