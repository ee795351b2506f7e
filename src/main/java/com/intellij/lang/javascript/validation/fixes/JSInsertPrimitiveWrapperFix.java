package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;

/**
 * Converts an expression to a primitive value of the type its place expects by calling the wrapper
 * function: "Number(expr)", "String(expr)" or "Boolean(expr)".
 */
public class JSInsertPrimitiveWrapperFix implements LocalQuickFix {
  @NotNull private final String myWrapper;
  @NotNull private final SmartPsiElementPointer<JSExpression> myExpression;

  /**
   * @param typeName the primitive type, e.g. "number", or its wrapper, e.g. "Number"
   */
  public JSInsertPrimitiveWrapperFix(@NotNull String typeName, @NotNull JSExpression expression) {
    // Capitalizing turns "number" into "Number" and leaves "Number" as it is, so both forms give
    // the wrapper name.
    myWrapper = StringUtil.capitalize(typeName);
    myExpression = SmartPointerManager.getInstance(expression.getProject()).createSmartPsiElementPointer(expression);
  }

  @NotNull
  @Override
  public String getName() {
    return "Insert '" + myWrapper + "(...)' conversion";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Insert primitive conversion";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSExpression expression = myExpression.getElement();
    // The expression was removed after the problem was reported, so there is nothing to convert.
    if (expression == null) return;
    // The whole expression becomes the single argument and needs no parentheses, e.g. "a + b"
    // becomes "Number(a + b)".
    expression.replace(JSPsiElementFactory.createJSExpression(myWrapper + "(" + expression.getText() + ")", expression));
  }
}
