package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Switches on the expression: {@code expr.switch} gives {@code switch (expr) {}}.
 */
public class JSSwitchPostfixTemplate extends StringBasedPostfixTemplate {
  public JSSwitchPostfixTemplate() {
    // Offered only for the outermost expression that stands as a statement, which the switch
    // replaces.
    super("switch", "switch (expr) {}", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // $END$ leaves the caret on an empty line in the body, where the cases go.
    return "switch ($expr$) {\n$END$\n}";
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
