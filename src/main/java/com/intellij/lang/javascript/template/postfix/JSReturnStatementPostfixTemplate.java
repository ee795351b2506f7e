package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Returns the expression: {@code expr.return} gives {@code return expr;}.
 */
public class JSReturnStatementPostfixTemplate extends StringBasedPostfixTemplate {
  public JSReturnStatementPostfixTemplate() {
    // Offered only for the outermost expression that stands as a statement, which the return
    // replaces.
    super("return", "return expr;", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // $END$ leaves the caret after the semicolon.
    return "return $expr$;$END$";
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
