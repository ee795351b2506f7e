/*
 * Suggests turning a plain function expression into an arrow function when the rewrite keeps its
 * meaning. The visitor skips code that is not ES6-compatible, as well as generators, functions
 * that use arguments, existing arrows, functions without a parameter list, functions assigned to
 * members and functions that use this. A named function that is not assigned anywhere is also
 * skipped if it refers to its own name. Otherwise it highlights the head of the function and
 * attaches the quick fix that does the rewrite.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSFunctionExpressionToArrowFunctionInspection extends JSInspection implements ES6CoolRefactoring {

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
        super.visitJSFunctionExpression(node);
        if (!ES6CoolRefactoring.isEs6Compatible(node)) {
          return;
        }

        JSParameterList parameterListElement = node.getParameterList();
        if (node.isGenerator() || node.isReferencesArguments() || node.isArrowFunction() || parameterListElement == null) {
          return;
        }

        JSQualifiedNamedElement parent = node.getElementAssignedTo();
        if (JSUtils.isMember(parent)) {
          return;
        }

        final String functionExpressionName = node.getName();
        // An arrow takes this from the enclosing scope, so any this use would change meaning.
        if (hasThisReferences(node)) {
          return;
        }

        // Only an unassigned named function is checked here, because an arrow has no name of its
        // own; any accurate reference to that name stops the walk and suppresses the warning.
        // Assigned functions are rebound by the quick fix instead.
        if (parent == null && StringUtil.isNotEmpty(functionExpressionName)) {
          if (!PsiTreeUtil.processElements(node, element -> !isRecursiveCall(functionExpressionName, element))) {
            return;
          }
        }

        // The highlight runs from offset 0 to the end of the parameter list, e.g. for function
        // foo(a, b) { ... } it covers function foo(a, b) and not the body.
        int quickfixEnd = parameterListElement.getTextRangeInParent().getEndOffset();
        holder.registerProblem(node, new TextRange(0, quickfixEnd),
                               JSBundle.message("js.inspection.function.expression.is.used.instead.of.arrow"),
                               new JSFunctionExpressionToArrowFunctionQuickFix(node));
      }
    };
  }

  /**
   * The walk stops at the first this expression found; skipLambdas returning false makes arrow
   * bodies part of the search.
   */
  public static boolean hasThisReferences(@NotNull JSFunction function) {
    final Ref<Boolean> ref = new Ref<>(false);
    // Lambdas are walked because arrows inherit this from the function, so their this references
    // count as well.
    function.acceptChildren(new JSRecursiveWalkingElementSkippingNestedFunctionsVisitor() {
      @Override
      protected boolean skipLambdas() {
        return false;
      }

      public void visitJSThisExpression(JSThisExpression node) {
        ref.set(true);
        stopWalking();
      }
    });
    return Boolean.TRUE.equals(ref.get());
  }

  /**
   * Matches reference expressions whose name is, according to JSSymbolUtil, exactly innerName.
   */
  private static boolean isRecursiveCall(@NotNull String innerName, @NotNull PsiElement element) {
    return element instanceof JSReferenceExpression && JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)element, innerName);
  }
}
