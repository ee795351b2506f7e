/*
 * Matches JavaScript call expressions and lets callers add a condition that one argument, chosen
 * by its position, matches another JS element pattern.
 */
package com.intellij.lang.javascript.patterns;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class JSCallExpressionPattern extends PsiElementPattern<JSCallExpression, JSCallExpressionPattern> {

  protected JSCallExpressionPattern() {
    super(JSCallExpression.class);
  }

  public JSCallExpressionPattern withArgument(final JSElementPattern.Capture<JSExpression> pattern, final int index) {
    return with(new PatternCondition<JSCallExpression>("argument" + index) {
      @Override
      public boolean accepts(@NotNull JSCallExpression callExpression, ProcessingContext context) {
        final JSExpression[] arguments = callExpression.getArguments();
        // The length check runs first, so for index 2 and the call f(a, b) the condition is false
        // and the nested pattern is never asked.
        return index < arguments.length && pattern.accepts(arguments[index]);
      }
    });
  }
}
