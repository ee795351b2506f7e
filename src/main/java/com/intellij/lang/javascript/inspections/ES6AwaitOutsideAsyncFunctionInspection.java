/*
 * Reports await expressions and for-await loops whose nearest enclosing function is missing or is
 * not an async context. Both visitor methods find that function with getContextOfType and pass it
 * to getAsyncFunctionFixes. That method offers no fix at top level and a make-async fix for
 * functions that are not call arguments. For a function expression passed as an argument, a
 * forEach-to-for-of fix is offered only when the call's method reference is named forEach.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class ES6AwaitOutsideAsyncFunctionInspection extends JSInspection {

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSPrefixExpression(JSPrefixExpression node) {
        // Only prefix expressions whose operator is await are checked; the problem is placed on
        // the node's first child.
        if (node.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD) {
          // A null function means the await is at top level; it is still reported, but with no
          // fixes.
          JSFunction parentFunction = PsiTreeUtil.getContextOfType(node, JSFunction.class);
          if (parentFunction == null || !ES6PsiUtil.isAsyncContext(parentFunction)) {
            LocalQuickFix[] fixes = getAsyncFunctionFixes(parentFunction);
            holder.registerProblem(node.getFirstChild(),
                                   JSBundle.message("js.possibly.async.function.error.description"),
                                   fixes);
          }
        }
      }

      @Override
      public void visitJSForInStatement(JSForInStatement node) {
        // For-await loops are checked against the enclosing function in the same way as await
        // expressions.
        if (node.isForAwait()) {
          JSFunction function = PsiTreeUtil.getContextOfType(node, JSFunction.class);
          if (function == null || !ES6PsiUtil.isAsyncContext(function)) {
            String message = JSBundle.message("javascript.validation.message.for.await.no.async.context");
            ASTNode awaitNode = node.getNode().findChildByType(JSTokenTypes.AWAIT_KEYWORD);
            // If no await keyword node is found, the loop is not reported.
            if (awaitNode != null) {
              // The range is relative to the loop start and runs to the end of the await keyword:
              // a loop at offset 100 whose await ends at 109 gives range 0 to 9, covering "for
              // await".
              TextRange range = new TextRange(0, awaitNode.getTextRange().getEndOffset() - node.getTextRange().getStartOffset());
              LocalQuickFix[] fixes = getAsyncFunctionFixes(function);
              holder.registerProblem(node, range, message, fixes);
            }
          }
        }
      }
    };
    return visitor;
  }

  @NotNull
  private static LocalQuickFix[] getAsyncFunctionFixes(JSFunction parentFunction) {
    if (parentFunction == null) {
      // no enclosing function, nothing to offer
      return LocalQuickFix.EMPTY_ARRAY;
    }
    else if (!isCallbackParameter(parentFunction)) {
      return new LocalQuickFix[]{ JSFixFactory.getInstance().createMakeFunctionAsyncFix(parentFunction) };
    }

    PsiElement parent = parentFunction.getParent();

    if (!isCallbackParameter(parentFunction)) {
      return new LocalQuickFix[]{ JSFixFactory.getInstance().createMakeFunctionAsyncFix(parentFunction) };
    }
    else if (parent instanceof JSArgumentList) {
      // a callback passed to forEach can be turned into a for-of loop
      final JSCallExpression callExpression = ObjectUtils.tryCast(parent.getParent(), JSCallExpression.class);
      if (callExpression != null) {
        final JSExpression expression = callExpression.getMethodExpression();
        // For arr.forEach(function (x) { await f(x); }) the for-of fix is offered, while arr.map
        // with the same callback gets no fix.
        if (expression instanceof JSReferenceExpression && "forEach".equals(((JSReferenceExpression)expression).getReferenceName())) {
          return new LocalQuickFix[]{ JSFixFactory.getInstance().createForEachToForOfFix() };
        }
      }
    }
    return LocalQuickFix.EMPTY_ARRAY;
  }

  /**
   * True only for a function expression whose direct parent is an argument list; declarations and
   * methods return false, so they get the make-async fix.
   */
  private static boolean isCallbackParameter(JSFunction function) {
    if (!(function instanceof JSFunctionExpression)) {
      return false;
    }
    return function.getParent() instanceof JSArgumentList;
  }
}
