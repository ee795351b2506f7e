package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Logs the expression: {@code expr.log} gives {@code console.log(expr);}.
 */
public class JSLogPostfixTemplate extends StringBasedPostfixTemplate {
  public JSLogPostfixTemplate() {
    // Offered only for the outermost expression that stands as a statement, which the call
    // replaces.
    super("log", "console.log(expr);", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // $END$ leaves the caret after the semicolon.
    return "console.log($expr$);$END$";
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
