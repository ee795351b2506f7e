package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Tests the type of the expression: {@code expr.iftypeof} gives {@code if (typeof expr === "") {}}, with the type name to fill in.
 */
public class JSIfTypeOfPostfixTemplate extends StringBasedPostfixTemplate {
  public JSIfTypeOfPostfixTemplate() {
    super("iftypeof", "if (typeof expr === \"type\") {}", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The type name sits inside the quotes, so only the word is typed; typeof yields names such as
    // "object" or "string".
    return "if (typeof $expr$ === \"$type$\") {\n$END$\n}";
  }

  @Override
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    super.setVariables(template, element);
    // Defaults to "object", and the editor always stops on it so another name can be typed.
    template.addVariable("type", new TextExpression("object"), true);
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
