package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Tests the expression for undefined: {@code expr.undefined} gives {@code if (expr === undefined) {}}.
 */
public class JSUndefPostfixTemplate extends StringBasedPostfixTemplate {
  public JSUndefPostfixTemplate() {
    // Offered only for the outermost expression that stands as a statement, which the if replaces.
    super("undefined", "if (expr === undefined) {}",
          JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The strict === matches undefined only, not null.
    return "if ($expr$ === undefined) {\n$END$\n}";
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
