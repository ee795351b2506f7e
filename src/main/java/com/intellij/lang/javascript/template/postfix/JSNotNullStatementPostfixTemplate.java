package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Tests the expression for not null: {@code expr.notnull} gives {@code if (expr !== null) {}}.
 */
public class JSNotNullStatementPostfixTemplate extends StringBasedPostfixTemplate {
  public JSNotNullStatementPostfixTemplate() {
    // Offered only for the outermost expression that stands as a statement, which the if replaces.
    super("notnull", "if (expr !== null) {}", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The strict !== lets undefined through; only null itself is excluded.
    return "if ($expr$ !== null) {\n$END$\n}";
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
