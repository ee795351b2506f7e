package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Throws the expression: {@code expr.throw} gives {@code throw expr;}.
 */
public class JSThrowStatementPostfixTemplate extends StringBasedPostfixTemplate {
  public JSThrowStatementPostfixTemplate() {
    // Offered only for the outermost expression that stands as a statement, which the throw
    // replaces.
    super("throw", "throw expr;", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // $END$ leaves the caret after the semicolon.
    return "throw $expr$;$END$";
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
