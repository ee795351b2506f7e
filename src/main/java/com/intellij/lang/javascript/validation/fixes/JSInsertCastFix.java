package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;

/**
 * Casts an expression to the type its place expects.
 */
public class JSInsertCastFix implements LocalQuickFix {
  @NotNull private final String myType;
  /**
   * The smart pointer finds the expression again after edits, and gives null once it is gone.
   */
  @NotNull private final SmartPsiElementPointer<JSExpression> myExpression;

  public JSInsertCastFix(@NotNull String type, @NotNull JSExpression expression) {
    myType = type;
    myExpression = SmartPointerManager.getInstance(expression.getProject()).createSmartPsiElementPointer(expression);
  }

  /**
   * The cast of the expression text to the type in the dialect of the context: "expr as T" in
   * TypeScript with JSX (where "&lt;T&gt;expr" would read as a tag), "&lt;T&gt;expr" in TypeScript
   * otherwise, and "T(expr)" in ActionScript.
   */
  @NotNull
  public static String getCast(@NotNull String type, @NotNull String expressionText, @NotNull PsiElement context) {
    // ActionScript is checked first. Its cast is a call, so the operand already sits inside
    // parentheses.
    if (DialectDetector.isActionScript(context)) return type + "(" + expressionText + ")";
    if (DialectDetector.isJSX(context)) return expressionText + " as " + type;
    return "<" + type + ">" + expressionText;
  }

  @NotNull
  @Override
  public String getName() {
    return "Insert cast to " + myType;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Insert cast";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSExpression expression = myExpression.getElement();
    if (expression == null) return;
    // For example, "a + b" cast to T becomes "<T>(a + b)". In ActionScript it becomes "T(a + b)"
    // with no extra parentheses.
    final String operand = DialectDetector.isActionScript(expression) ? expression.getText() : parenthesizeOperand(expression);
    final JSExpression cast = JSPsiElementFactory.createJSExpression(getCast(myType, operand, expression), expression);
    // The whole cast is parenthesized when its place binds tighter than the cast itself, e.g. "(x
    // as T).foo".
    final JSExpression replacement = JSParenthesesUtils.needsParenthesis(expression, cast)
                                     ? JSPsiElementFactory.createJSExpression("(" + cast.getText() + ")", expression) : cast;
    expression.replace(replacement);
  }

  /**
   * A cast binds tighter than any operator, so an operand other than a simple one is put in
   * parentheses.
   */
  @NotNull
  private static String parenthesizeOperand(@NotNull JSExpression expression) {
    final String text = expression.getText();
    // Identifiers, member accesses, indexes, calls and quoted strings written without spaces count
    // as simple. For example, "a.b[0]" stays as it is, while "a + b" becomes "(a + b)".
    return text.matches("[\\w$.\\[\\]()'\"]*") ? text : "(" + text + ")";
  }
}
