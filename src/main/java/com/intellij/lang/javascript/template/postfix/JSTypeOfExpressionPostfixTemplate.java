/*
 * Puts typeof before an expression in place. Its selector offers every expression ending at the
 * caret, innermost first, so it can work inside a larger expression.
 */
package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the type of the expression: {@code expr.typeof} gives {@code typeof expr}.
 */
public class JSTypeOfExpressionPostfixTemplate extends StringBasedPostfixTemplate {
  public JSTypeOfExpressionPostfixTemplate() {
    // Any expression that is not an assignment target qualifies, at any language level.
    super("typeof", "typeof expr",
          JSPostfixTemplateUtils.selectorAllExpressionsWithCurrentOffset(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The expression text goes in as it stands, with the caret right after it.
    return "typeof $expr$$END$";
  }
}
