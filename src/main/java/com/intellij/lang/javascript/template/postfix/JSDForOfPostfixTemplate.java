package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Iterates over the pairs of the expression, destructuring each: {@code expr.forof} gives {@code for (const [key, value] of expr) {}}.
 */
public class JSDForOfPostfixTemplate extends StringBasedPostfixTemplate {
  public JSDForOfPostfixTemplate() {
    // Offered only for the outermost expression that ends at the caret.
    super("forof", "for (const [key, value] of expr) {}", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.ES6_DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The caret goes to an empty line inside the loop body.
    return "for (const [$key$, $value$] of $expr$) {\n$END$\n}";
  }

  @Override
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    super.setVariables(template, element);
    // The key is edited first, then the value; both start with their own names as text.
    template.addVariable("key", new TextExpression("key"), true);
    template.addVariable("value", new TextExpression("value"), true);
  }

  /**
   * Replacing the whole expression statement keeps the old semicolon from staying behind after the
   * loop.
   */
  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
