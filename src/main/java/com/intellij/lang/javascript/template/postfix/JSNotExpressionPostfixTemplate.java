package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Negates the expression: {@code expr.not} (or {@code expr!}) gives {@code !expr}.
 */
public class JSNotExpressionPostfixTemplate extends StringBasedPostfixTemplate {
  public JSNotExpressionPostfixTemplate() {
    this("not");
  }

  /**
   * @param key the key the template is typed with, e.g. "not" or "!"
   */
  public JSNotExpressionPostfixTemplate(@NotNull String key) {
    // Every expression ending at the caret is offered, e.g. b and a + b in a + b, so the negation
    // may sit inside a larger expression.
    super(key, "!expr", JSPostfixTemplateUtils.selectorAllExpressionsWithCurrentOffset(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // An expression that binds looser than the negation, such as a == b, is negated in parentheses.
    final boolean parenthesize = JSParenthesesUtils.getPrecedence((JSExpression)element) > JSParenthesesUtils.PREFIX_PRECEDENCE;
    // For example a + b gives !(a + b) and b gives !b.
    return parenthesize ? "!($expr$)$END$" : "!$expr$$END$";
  }
}
