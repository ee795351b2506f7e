package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Tests the negation of the expression: {@code expr.else} gives {@code if (!expr) {}}.
 */
public class JSElseStatementPostfixTemplate extends StringBasedPostfixTemplate {
  /**
   * Offered only for the outermost expression that stands as a statement, since the result
   * replaces that statement.
   */
  public JSElseStatementPostfixTemplate() {
    super("else", "if (!expr) {}", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // An expression that binds looser than the negation, such as a == b, is negated in parentheses.
    final boolean parenthesize = JSParenthesesUtils.getPrecedence((JSExpression)element) > JSParenthesesUtils.PREFIX_PRECEDENCE;
    // For example a == b gives if (!(a == b)) but a.b gives if (!a.b); unparenthesized, !a == b
    // would compare !a with b.
    return parenthesize ? "if (!($expr$)) {\n$END$\n}" : "if (!$expr$) {\n$END$\n}";
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
