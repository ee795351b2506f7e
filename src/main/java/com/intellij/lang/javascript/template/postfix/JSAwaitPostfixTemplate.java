/*
 * Postfix template with key "await". It puts `await` in front of the expression before the key.
 */
package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Awaits the expression: {@code expr.await} gives {@code await expr}.
 */
public class JSAwaitPostfixTemplate extends StringBasedPostfixTemplate {
  public JSAwaitPostfixTemplate() {
    // Both conditions must hold, so an expression is offered only when it passes the non-literal
    // check and the ES6 check.
    super("await", "await expr", JSPostfixTemplateUtils.selectorAllExpressionsWithCurrentOffset(
      Conditions.and(JSPostfixTemplateUtils.DEFAULT_AND_NON_LITERAL_CONDITION, JSPostfixTemplateUtils.ES6_CONDITION)));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The caret ends right after the expression.
    return "await $expr$$END$";
  }
}
