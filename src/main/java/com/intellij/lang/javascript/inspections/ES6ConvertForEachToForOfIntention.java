/*
 * Rewrites a standalone `coll.forEach(callback)` statement into an ES6 `for (const x of coll) {}`
 * loop as an editor intention. Availability locates the call, either from the caret on the call
 * or, in inner-function mode, from inside the callback. It then requires a qualified forEach call
 * with one argument, used as a statement, whose callback resolves to a function with at most one
 * parameter. Invocation builds the loop from text and fills its body with either a call to the
 * named callback or a copy of the inline body whose return statements become continue. It then
 * swaps the loop in for the original statement.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ConvertForEachToForOfIntention extends JavaScriptIntention implements ES6CoolRefactoring {
  /**
   * When true, findFunctionCall starts from inside the callback function expression instead of
   * from the call expression or its tokens.
   */
  private final boolean myFromInnerFunction;

  public ES6ConvertForEachToForOfIntention() {
    this(false);
  }

  public ES6ConvertForEachToForOfIntention(boolean fromInnerFunction) {
    myFromInnerFunction = fromInnerFunction;
  }

  public boolean isAvailable(@NotNull final Project project,
                             final Editor editor,
                             @NotNull final PsiElement element) {
    return super.isAvailable(project, editor, element) && ES6CoolRefactoring.isEs6Compatible(element) && isAvailable(element);
  }

  public void invoke(@NotNull Project project,
                     Editor editor,
                     @NotNull PsiElement element) throws IncorrectOperationException {
    invoke(element);
  }

  /**
   * Every null lookup returns silently with no change; the cast and the argument index used below
   * rely on isAvailable having already passed for the same element.
   */
  protected void invoke(@NotNull PsiElement element) throws IncorrectOperationException {

    final JSCallExpression callExpression = findFunctionCall(element);
    if (callExpression == null) return;
    // The statement holding the call, skipping parentheses, is the node replaced at the very end.
    final PsiElement jsStatement = JSUtils.getParentSkipParentheses(callExpression);
    if (jsStatement == null) return;

    final JSFunction function = getFunction(callExpression);
    if (function == null) return;
    // A callback with no parameters still needs a loop variable, so `list.forEach(() => log())`
    // becomes `for (const ignored of list)`.
    final String loopVariableText = function.getParameters().length > 0 ? function.getParameters()[0].getText() : "ignored";

    final JSReferenceExpression methodExpression = (JSReferenceExpression)callExpression.getMethodExpression();
    if (methodExpression == null) return;
    final JSExpression collectionExpression = methodExpression.getQualifier();
    if (collectionExpression == null) return;

    // For `items.forEach(item => use(item))` this yields `for (const item of items) {}`, with the
    // qualifier text copied as written.
    final String text = String.format("for (const %s of %s) {}", loopVariableText, collectionExpression.getText());
    final JSForInStatement forInStatement = JSPsiElementFactory.createJSStatement(text, callExpression, JSForInStatement.class);
    // The template always contains braces, so the body is the empty block the new statements go
    // into.
    JSBlockStatement forOfBlockBody = (JSBlockStatement)forInStatement.getBody();
    assert forOfBlockBody != null;

    final String semicolon = JSCodeStyleSettings.getSemicolon(function);

    // A named callback is not inlined: `arr.forEach(handle)` with `handle(x)` gives a body of
    // `handle(x);`, inserted after the block's first child, its opening brace.
    if (callExpression.getArguments()[0] instanceof JSReferenceExpression) {
      final String callText = String.format("%s(%s)%s", callExpression.getArguments()[0].getText(), loopVariableText, semicolon);
      final JSStatement callStatement = JSPsiElementFactory.createJSStatement(callText, callExpression);
      JSChangeUtil.doAddAfter(forOfBlockBody, callStatement, forOfBlockBody.getFirstChild());
    } else {
      // The returned block is the copy, so the return statements below are searched and rewritten
      // there and never in the original function.
      forOfBlockBody = JSFunctionsRefactoringUtil.copyFunctionBody(function, forOfBlockBody);
      // The visitor skips nested functions and lambdas, whose returns leave those functions rather
      // than the callback.
      for (JSReturnStatement returnStatement : getReturnStatements(forOfBlockBody)) {
        JSExpression returnExpression = returnStatement.getExpression();

        if (returnExpression == null) {
          // A bare `return;` only ends the current callback call, which inside the loop is a
          // `continue`.
          JSStatement breakStatement = JSPsiElementFactory.createJSStatement("continue" + semicolon, returnStatement);
          returnStatement.replace(breakStatement);
          continue;
        }

        // A returned value is discarded by forEach, so only the expression is kept as a statement
        // for its side effects, followed by continue to end the current element.
        JSStatement expressionStatement = JSPsiElementFactory.createJSStatement("{\n" + returnExpression.getText() + semicolon + "\ncontinue" + semicolon + "\n}", returnStatement);
        returnStatement.replace(expressionStatement);
      }
    }
    // The loop was created detached, so it is only put into the file after its body is complete.
    jsStatement.replace(forInStatement);
  }

  protected boolean isAvailable(@NotNull final PsiElement element) {
    JSCallExpression callExpression = findFunctionCall(element);
    // Requiring a statement parent means no enclosing expression uses the call's value, so
    // replacing it with a loop loses nothing.
    if (callExpression != null && isForEachCall(callExpression) && JSUtils.getParentSkipParentheses(callExpression) instanceof JSStatement) {
      final JSFunction function = getFunction(callExpression);
      // A second parameter (index or array) has no counterpart in the single loop variable, so
      // such callbacks are rejected.
      return function != null && function.getParameters().length <= 1;
    }
    return false;
  }

  @Nullable
  private static JSFunction getFunction(@NotNull final JSCallExpression callExpression) {
    // Index 0 is reached from isAvailable only after isForEachCall confirmed exactly one argument.
    JSExpression argument = callExpression.getArguments()[0];
    if (argument instanceof JSFunctionExpression) {
      return (JSFunction)argument;
    } else if (argument instanceof JSReferenceExpression) {
      // A named callback is resolved to its declaration; a null result makes the intention
      // unavailable.
      return JSPsiImplUtils.getPossibleFunction(((JSReferenceExpression)argument).resolve());
    } else {
      return null;
    }
  }

  private static boolean isForEachCall(@NotNull final JSCallExpression callExpression) {
    final JSExpression methodExpression = callExpression.getMethodExpression();
    // The qualifier is the collection the loop iterates, and exactly one argument excludes the
    // `thisArg` form.
    return methodExpression instanceof JSReferenceExpression &&
           "forEach".equals(((JSReferenceExpression)methodExpression).getReferenceName()) &&
           ((JSReferenceExpression)methodExpression).getQualifier() != null &&
           callExpression.getArguments().length == 1;
  }

  @NotNull
  private static Collection<JSReturnStatement> getReturnStatements(@NotNull final JSBlockStatement forOfBlockBody) {
    final List<JSReturnStatement> returnStatements = new ArrayList<JSReturnStatement>();
    forOfBlockBody.accept(new JSRecursiveWalkingElementSkippingNestedFunctionsVisitor() {
      @Override
      protected boolean skipLambdas() {
        return true;
      }

      @Override
      public void visitJSReturnStatement(final JSReturnStatement node) {
        // Descending first still records returns nested in the returned expression, apart from
        // those in skipped functions.
        super.visitJSReturnStatement(node);
        returnStatements.add(node);
      }
    });
    return returnStatements;
  }

  @Nullable
  private JSCallExpression findFunctionCall(@NotNull PsiElement element) {
    if (myFromInnerFunction) {
      // Only a function expression sitting directly in an argument list counts; otherwise null is
      // returned without trying the caret-based search below.
      final JSFunctionExpression outerFunction = PsiTreeUtil.getParentOfType(element, JSFunctionExpression.class);
      if (outerFunction != null && outerFunction.getParent() instanceof JSArgumentList) {
        final PsiElement callExpression = outerFunction.getParent().getParent();
        if (callExpression instanceof JSCallExpression) {
          return (JSCallExpression)callExpression;
        }
      }
      return null;
    }

    if (element instanceof JSCallExpression) {
      return (JSCallExpression)element;
    }
    // step from the caret token up to the enclosing reference expression
    if (Holder.PRIMITIVES.contains(element.getNode().getElementType()) || JSTokenTypes.OPERATIONS.contains(element.getNode().getElementType())) {
      element = element.getParent();
    }
    // A caret on the `forEach` identifier moves to its reference expression.
    if (element.getNode().getElementType() == JSTokenTypes.IDENTIFIER) {
      element = element.getParent();
    }
    if (JSTokenTypes.LITERALS.contains(element.getNode().getElementType()) && element.getParent() instanceof JSLiteralExpression) {
      element = element.getParent();
    }
    // Other expressions are climbed until a reference is found, stopping at the first
    // non-expression parent.
    while (element instanceof JSExpression && !(element instanceof JSReferenceExpression)) {
      element = element.getParent();
    }

    if (element instanceof JSReferenceExpression) {
      // For `a.b.forEach(f)` the caret may sit on any reference in the chain; only if the topmost
      // reference's parent is a call is that call used.
      final PsiElement call = JSResolveUtil.getTopReferenceParent(element);
      if (call instanceof JSCallExpression) {
        return (JSCallExpression)call;
      }
    }
    return null;
  }

  private static class Holder {
    /**
     * Tokens that lie between the parts of a call rather than inside a name or literal.
     */
    private static final TokenSet PRIMITIVES =
      TokenSet.create(JSTokenTypes.DOT, JSTokenTypes.ELVIS, JSElementTypes.DOT_SHARP, JSTokenTypes.COMMA,
                       JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET, JSTokenTypes.LPAR, JSTokenTypes.RPAR);
  }

  @NotNull
  public String getText() {
    // Both strings come from the JavaScript message bundle, so the intention's label can be
    // localized.
    return JSBundle.message("js.convert.for.each.to.for.of.intention.text");
  }

  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.convert.for.each.to.for.of.intention.family");
  }
}
