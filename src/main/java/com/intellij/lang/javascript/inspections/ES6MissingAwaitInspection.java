/*
 * Inspection that, inside async functions, reports calls whose promise result is neither awaited
 * nor otherwise used, and offers to insert `await`. Each visited function is scanned for calls,
 * skipping nested functions, which are checked when the visitor reaches them. `validateCall` drops
 * calls it cannot judge, reports async callbacks passed to `forEach` separately, uses
 * `shouldProcess` to rule out contexts where the value is consumed, and then checks the call's
 * type. Returned promises are reported only when `myReportForPromises` is set, and a promise used
 * as an initializer gets a low-level INFORMATION hint, shown only on the fly.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.fixes.ES6InsertAwaitFix;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6MissingAwaitInspection extends JSInspection {

  /**
   * When true, promises returned directly (a `return` outside any `try`, or an arrow's expression
   * body) are also reported, with a returns-specific message; the options panel binds to this
   * field by the name "myReportForPromises".
   */
  @SuppressWarnings("WeakerAccess") public boolean myReportForPromises = false;


  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public boolean visitAsFunction(JSFunction function) {
        // Checks the function, then lets the default visit go on, so nested functions are reached
        // and checked on their own.
        check(function);
        return super.visitAsFunction(function);
      }

      // Walks the function body, but `forceIgnore` stops the walk at nested functions, so each
      // call is validated only by its innermost enclosing function.
      private void check(JSFunction function) {
        // Only functions that `ES6PsiUtil` treats as async contexts are scanned.
        if (!ES6PsiUtil.isAsyncContext(function)) return;

        //noinspection Guava
        SyntaxTraverser.psiTraverser(function).forceIgnore(Conditions.instanceOf(JSFunction.class)).filter(JSCallExpression.class)
          .forEach(e -> validateCall(e));
      }

      /**
       * Reports an async function passed as the single argument of a qualified {@code forEach} call.
       */
      private boolean reportIgnoredPromiseInForEach(@NotNull JSCallExpression node,
                                                    @NotNull JSReferenceExpression referenceExpression,
                                                    @Nullable String referenceName) {
        // offers a quick fix to replace with 'for of'
          if (referenceExpression.getQualifier() != null) {
            // Only qualified calls such as `items.forEach(...)` with exactly one argument qualify.
            if ("forEach".equals(referenceName)) {
              final JSExpression[] arguments = node.getArguments();
              if (arguments.length != 1) return false;

              final JSFunctionExpression fe = ObjectUtils.tryCast(arguments[0], JSFunctionExpression.class);
              // Callbacks that are not async functions are left for the normal checks.
              if (!JSIgnoredPromiseFromCallInspection.isAsyncFunction(fe)) return false;
              holder.registerProblem(fe,
                                     JSBundle.message("js.inspection.promise.ignored.problem.descriptor", "forEach argument"),
                                     JSFixFactory.getInstance().createForEachToForOfFix());
              // Returning true ends `validateCall`, so the same call is not reported a second time
              // as missing `await`.
              return true;
            }
          }
        return false;
      }

      private void validateCall(JSCallExpression node) {
        // Constructor calls such as `new Foo()` are never reported.
        if (node instanceof JSNewExpression) return;

        final JSReferenceExpression referenceExpression = ObjectUtils.tryCast(node.getMethodExpression(), JSReferenceExpression.class);
        if (referenceExpression == null) return;

        if (reportIgnoredPromiseInForEach(node, referenceExpression, referenceExpression.getReferenceName())) return;

        JSExpression qualifier = referenceExpression.getQualifier();
        // Calls on a computed qualifier, such as `getX().load()`, are skipped; unqualified calls
        // and plain reference chains like `a.b.load()` go on.
        if (qualifier != null && !(qualifier instanceof JSReferenceExpression)) return;

        // Skips enclosing parentheses, so `(load())` is judged by what surrounds the parentheses.
        final JSExpression parent = JSUtils.getTopmostParenthesizedOrSelf(node);
        final PsiElement grandParent = parent.getParent();
        if (!shouldProcess(parent, grandParent)) {
          return;
        }

        // From here on only promise-like results are reported; the one exception is the
        // async-iterator case below.
        JSType type = JSResolveUtil.getExpressionJSType(node);
        if (!JSTypeUtils.isPromiseLikeType(type)) {
          if (type instanceof JSGenericTypeImpl) {
            // A generic such as `AsyncIterableIterator<T>` is unwrapped to its base type so its
            // name can be compared.
            type = ((JSGenericTypeImpl)type).getType();
          }
          if (type instanceof JSNamedType) {
            if ("AsyncIterableIterator".equals(((JSNamedType)type).getQualifiedName().getQualifiedName()) &&
                grandParent instanceof JSForInStatement) {
              // An async iterator looped over by a plain for-in/for-of statement gets the
              // iterator-specific message.
              holder.registerProblem(getHighlightedElement(node),
                                     JSBundle.message("js.missing.await.symbol.inspection.for.generator.name"),
                                     new ES6InsertAwaitFix(node, true));
            }
          }
          return;
        }

        boolean isInReturn = false;
        if (grandParent instanceof JSFunctionExpression) {
          JSFunction function = (JSFunction)grandParent;
          // For `async () => load()`, the call is the arrow's returned value, so it counts as a
          // return.
          if (JSPsiImplUtils.tryGetArrowFunctionReturnExpression(function) == parent) {
            isInReturn = true;
            if (!myReportForPromises) return;
          }
        }

        if (grandParent instanceof JSReturnStatement) {
          // The search is strict and stops at the enclosing function, so only a `try` in this
          // function counts; a `return load()` inside a `try` falls through and is reported even
          // with the option off.
          final JSTryStatement tryStatement = PsiTreeUtil.getParentOfType(parent, JSTryStatement.class, true, JSFunction.class);
          if (tryStatement == null) {
            isInReturn = true;
            if (!myReportForPromises) return;
          }
        }

        // The returns-specific message is used only when the option is on and the call is a
        // returned value.
        String message = myReportForPromises && isInReturn ?
                         JSBundle.message("js.missing.await.symbol.inspection.for.returns") :
                         JSBundle.message("js.missing.await.symbol.inspection.name");

        // For example `const p = load();` is not a warning; on the fly it gets an INFORMATION
        // hint, and in batch runs nothing is reported.
        if (!shouldShowWarning(grandParent, parent)) {
          if (holder.isOnTheFly()) {
            holder.registerProblem(getHighlightedElement(node),
                                   message, ProblemHighlightType.INFORMATION, new ES6InsertAwaitFix(node, false));
          }
          return;
        }
        holder.registerProblem(getHighlightedElement(node),
                               message, new ES6InsertAwaitFix(node, false));
      }

      @NotNull
      private PsiElement getHighlightedElement(JSCallExpression node) {
        // Highlights the callee, such as `a.load`, and falls back to the whole call when there is
        // none.
        final JSExpression e = node.getMethodExpression() != null ? node.getMethodExpression() : node;
        assert e != null;
        return e;
      }
    };
  }
  /**
   * Called with the call's parent and the call (after parentheses); returns false when the call is
   * the initializer of its parent, as in `let p = load();`.
   */
  private static boolean shouldShowWarning(@NotNull final PsiElement parent, @NotNull final PsiElement node) {
    if (parent instanceof JSInitializerOwner && ((JSInitializerOwner)parent).getInitializer() == node) {
      return false;
    }
    return true;
  }

  /**
   * Returns false when the call's value is consumed by its context. It walks up through `&&`,
   * `||`, array literals and the branches of `?:`, so `foo(a || load())` is judged by the argument
   * list and skipped.
   */
  private static boolean shouldProcess(@NotNull JSExpression expression, @Nullable PsiElement parent) {
    // we don't check the passed arguments
    if (parent == null ||
        parent instanceof JSArgumentList ||
        parent instanceof JSAssignmentExpression ||
        parent instanceof JSReferenceExpression ||
        parent instanceof JSFile) {
      return false;
    }

    // The collection of `for await (x of load())` is already awaited by the loop.
    if (parent instanceof JSForInStatement && ((JSForInStatement)parent).isForAwait() && ((JSForInStatement)parent).getCollectionExpression() == expression) {
      return false;
    }

    if (ES6PsiUtil.isAwaitExpression(parent)) {
      return false;
    }
    // A variable with a declared type, as in `let p: Promise<T> = load()`, is taken as holding the
    // promise on purpose.
    if (parent instanceof JSVariable && ((JSVariable)parent).getTypeElement() != null) {
      return false;
    }

    if (parent instanceof JSBinaryExpression) {
      IElementType sign = ((JSBinaryExpression)parent).getOperationSign();
      if (sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OROR) {
        return shouldProcess(expression, JSUtils.getParentSkipParentheses(parent));
      }
    }

    if (parent instanceof JSArrayLiteralExpression) {
      return shouldProcess(expression, JSUtils.getParentSkipParentheses(parent));
    }

    if (parent instanceof JSConditionalExpression) {
      final JSConditionalExpression e = (JSConditionalExpression)parent;
      // A call used as the condition of `?:` is reported directly, without looking further up.
      if (e.getCondition() == expression) {
        return true;
      }
      return shouldProcess(expression, JSUtils.getParentSkipParentheses(parent));
    }

    return true;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.missing.await.symbol.inspection.name");
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    // The last argument names the field the checkbox toggles, so it must match
    // `myReportForPromises`.
    return createSingleCheckboxOptionsPanelWithHint(JSBundle.message("es6.missing.await.report.for.promises"),
                                                    JSBundle.message("es6.missing.await.report.for.promises.hint"), "myReportForPromises");
  }
}
