/*
 * Swaps the two arguments of a call. It is offered only when the callee is a reference that
 * resolves to a function declaring exactly two parameters whose simple types are equivalent or
 * both absent. isAvailable also sets the menu text from the first 20 characters of each argument.
 * invoke parses a new call with the arguments in reverse order and puts its argument list in place
 * of the original.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public  class JSSwapMethodCallArgumentsIntention extends JavaScriptIntention {

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) {
      return false;
    }
    // The caret may be on the argument list itself or on one of its direct children, so one step
    // up is tried.
    if (!(element instanceof JSArgumentList)) {
      element = element.getParent();
    }
    if (!(element instanceof JSArgumentList)) {
      return false;
    }
    final JSExpression[] arguments = ((JSArgumentList)element).getArguments();
    if (arguments.length != 2) {
      return false;
    }
    final PsiElement parent = element.getParent();
    if (!(parent instanceof JSCallExpression)) {
      return false;
    }
    final JSExpression methodExpression = ((JSCallExpression)parent).getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) {
      return false;
    }
    final JSReferenceExpression referenceExpression = (JSReferenceExpression)methodExpression;
    final PsiElement resolved = referenceExpression.resolve();
    if (!(resolved instanceof JSFunction)) {
      return false;
    }
    final JSFunction function = (JSFunction)resolved;
    final JSParameterList parameterList = function.getParameterList();
    if (parameterList == null) {
      return false;
    }
    final JSParameterItem[] parameters = parameterList.getParameters();
    if (parameters.length != 2) {
      return false;
    }
    final JSType type1 = parameters[0].getSimpleType();
    final JSType type2 = parameters[1].getSimpleType();
    // Two missing types count as equal and one missing type fails; otherwise isEquivalentTo
    // decides, so for example two number parameters qualify while number and string do not.
    if (type1 == null ? type2 != null : !type1.isEquivalentTo(type2, null)) {
      return false;
    }
    // StringUtil.first cuts each argument's text to 20 characters, and the true flag adds an
    // ellipsis when text is cut.
    setText(JSBundle.message("js.swap.$0.and.$1", StringUtil.first(arguments[0].getText(), 20, true),
                             StringUtil.first(arguments[1].getText(), 20, true)));
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // Mirrors the one-step climb in isAvailable; invoke relies on isAvailable having found a
    // two-argument list, so the cast and the indexes are not checked again here.
    if (!(element instanceof JSArgumentList)) {
      element = element.getParent();
    }
    final JSArgumentList argumentList = (JSArgumentList)element;
    final JSExpression[] arguments = argumentList.getArguments();
    // For a call g(a, b) this parses the text `f(b, a);` with the old list as context, and only
    // its argument list is used.
    final JSCallExpression callExpression =
      JSPsiElementFactory.createJSExpression("f(" + arguments[1].getText() + ", " + arguments[0].getText() + ");",
                                             argumentList, JSCallExpression.class);
    final JSArgumentList newArgumentList = callExpression.getArgumentList();
    assert newArgumentList != null;
    // Only the argument list is replaced, so the original callee expression stays untouched.
    argumentList.replace(newArgumentList);
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.swap.arguments");
  }
}
