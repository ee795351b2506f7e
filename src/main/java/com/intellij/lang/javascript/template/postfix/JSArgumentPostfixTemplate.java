/*
 * Postfix template with key "arg". It replaces the expression before the key with a call that
 * takes the expression as its argument, and lets the user edit the name of the called function.
 */
package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Passes the expression to a call: {@code expr.arg} gives {@code call(expr)}, with the function to fill in.
 */
public class JSArgumentPostfixTemplate extends StringBasedPostfixTemplate {
  public JSArgumentPostfixTemplate() {
    // Offers each expression that ends at the caret and passes DEFAULT_CONDITION.
    super("arg", "call(expr)",
          JSPostfixTemplateUtils.selectorAllExpressionsWithCurrentOffset(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The base class fills $expr$ with the selected expression, and $END$ is where the caret lands
    // at the end.
    return "$call$($expr$)$END$";
  }

  @Override
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    super.setVariables(template, element);
    // The call name starts as the text "call" and is an editing stop, because the flag is true.
    template.addVariable("call", new TextExpression("call"), true);
  }
}
