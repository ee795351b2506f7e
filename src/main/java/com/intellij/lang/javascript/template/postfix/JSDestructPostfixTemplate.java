package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Declares constants for properties of the expression: {@code expr.destruct} gives {@code const {} = expr;}, with the names to fill in.
 */
public class JSDestructPostfixTemplate extends StringBasedPostfixTemplate {
  public JSDestructPostfixTemplate() {
    // Offered only for the outermost expression that ends at the caret.
    super("destruct", "const {} = expr;", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.ES6_DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The caret goes inside the braces for the names; the semicolon is part of the template.
    return "const {$END$} = $expr$;";
  }

  /**
   * Replacing the whole expression statement keeps its semicolon from being doubled after the
   * template's own.
   */
  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
