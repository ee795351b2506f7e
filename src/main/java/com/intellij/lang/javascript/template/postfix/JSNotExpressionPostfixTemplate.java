package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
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
    super(key, "!expr", JSPostfixTemplateUtils.selectorAllExpressionsWithCurrentOffset(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    return "!$expr$$END$";
  }
}
