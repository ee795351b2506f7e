package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Tests the class of the expression: {@code expr.instanceof} gives {@code if (expr instanceof Type) {}}, with the type to fill in.
 */
public class JSIfInstanceOfPostfixTemplate extends StringBasedPostfixTemplate {
  public JSIfInstanceOfPostfixTemplate() {
    // Offered only for the outermost expression that stands as a statement, whose statement the if
    // replaces.
    super("instanceof", "if (expr instanceof Type) {}",
          JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    return "if ($expr$ instanceof $type$) {\n$END$\n}";
  }

  @Override
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    super.setVariables(template, element);
    // The class defaults to Object, and the editor always stops on it so the real class can be
    // typed.
    template.addVariable("type", new TextExpression("Object"), true);
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
