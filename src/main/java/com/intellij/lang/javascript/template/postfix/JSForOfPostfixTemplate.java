package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Iterates over the values of the expression: {@code expr.for} gives {@code for (const item of expr) {}}.
 */
public class JSForOfPostfixTemplate extends StringBasedPostfixTemplate {
  public JSForOfPostfixTemplate() {
    // Offered only where ES6_CONDITION holds; in other code the for-in template takes the "for"
    // key.
    super("for", "for (const item of expr) {}", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.ES6_DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    return "for (const $item$ of $expr$) {\n$END$\n}";
  }

  @Override
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    super.setVariables(template, element);
    // The loop variable defaults to "item", and the editor always stops there so it can be
    // renamed.
    template.addVariable("item", new TextExpression("item"), true);
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
