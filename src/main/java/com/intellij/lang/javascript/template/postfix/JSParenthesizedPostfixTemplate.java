/*
 * Wraps an expression in parentheses, replacing only that expression. Its selector offers every
 * expression ending at the caret, innermost first, so a part of a larger expression can be
 * wrapped.
 */
package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Puts the expression in parentheses: {@code expr.par} gives {@code (expr)}.
 */
public class JSParenthesizedPostfixTemplate extends StringBasedPostfixTemplate {
  public JSParenthesizedPostfixTemplate() {
    // Not restricted to statements, unlike the templates built on selectorTopmost.
    super("par", "(expr)",
          JSPostfixTemplateUtils.selectorAllExpressionsWithCurrentOffset(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The caret lands after the closing parenthesis.
    return "($expr$)$END$";
  }
}
