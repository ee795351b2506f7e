/*
 * Reports arrow functions that are bound right away with a one-argument bind call, such as (() =>
 * this.x).bind(obj); an arrow function takes this from its enclosing scope, so such a bind does
 * not change it. The visitor checks each function expression in ES6-compatible code and asks
 * checkForBindingFunctions whether it sits in such a call. If it does, one problem is registered
 * on the call's method name.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class ES6BindWithArrowFunctionInspection extends JSInspection implements ES6CoolRefactoring {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSFunctionExpression(@NotNull JSFunctionExpression function) {
        if (!ES6CoolRefactoring.isEs6Compatible(function)) return;
        final boolean anonymousArrow = function.isArrowFunction();
        if (anonymousArrow) {
          final Pair<String, JSCallExpression> pair = checkForBindingFunctions(function);
          if (pair != null && pair.getFirst() != null && pair.getSecond() != null) {
            final JSExpression expression = pair.getSecond().getMethodExpression();
            // For (() => 1).bind(o) the method expression is the reference (...).bind, so only the
            // word bind is highlighted; any other kind of method expression is highlighted whole.
            holder.registerProblem(expression instanceof JSReferenceExpression
                                   ? ((JSReferenceExpression)expression).getReferenceNameElement()
                                   : expression,
                                   JSBundle.message("js.suspicious.bind.with.arrow.function"));
          }
        }
        super.visitJSFunctionExpression(function);
      }
    };
  }

  /**
   * Returns ("bind", call) when the function, after one pair of parentheses is unwrapped, sits
   * under a reference whose parent is a call named bind with exactly one argument; otherwise
   * returns null.
   */
  private static Pair<String, JSCallExpression> checkForBindingFunctions(@NotNull final JSFunctionExpression function) {
    PsiElement parent = function.getParent();
    // Only one level is unwrapped, so ((() => 1)).bind(o) is not matched.
    if (parent instanceof JSParenthesizedExpression) {
      parent = parent.getParent();
    }
    if (parent instanceof JSReferenceExpression && parent.getParent() instanceof JSCallExpression) {
      if ("bind".equals(getCallExpressionName((JSCallExpression)parent.getParent()))) {
        final JSCallExpression callExpression = (JSCallExpression)parent.getParent();
        final JSExpression[] arguments = callExpression.getArguments();
        // A bind with extra arguments also pre-fills parameters, so it is not reported.
        if (arguments.length == 1) return Pair.create("bind", callExpression);
      }
    }
    return null;
  }

  /**
   * Yields the referenced name of a call like x.bind(...), or null when the callee is not a
   * reference, as in f()().
   */
  private static String getCallExpressionName(@NotNull JSCallExpression call) {
    if (call.getMethodExpression() instanceof JSReferenceExpression) {
      final JSReferenceExpression methodExpression = (JSReferenceExpression)call.getMethodExpression();
      return methodExpression.getReferenceName();
    }
    return null;
  }
}
