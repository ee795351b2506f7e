package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Iterates over the property names of the expression: {@code expr.forin} gives
 * {@code for (var key in expr) {}}. Under the key "for" it applies only where for-of loops cannot be
 * written.
 */
public class JSForInPostfixTemplate extends StringBasedPostfixTemplate {
  /**
   * The "for" template of the code where for-of loops cannot be written.
   */
  public JSForInPostfixTemplate() {
    // The condition is the exact opposite of the for-of template's on ES6, so at most one "for"
    // template applies at a place.
    super("for", "for (var key in expr) {}",
          JSPostfixTemplateUtils.selectorTopmost(Conditions.and(JSPostfixTemplateUtils.DEFAULT_CONDITION,
                                                                Conditions.not(JSPostfixTemplateUtils.ES6_CONDITION))));
  }

  /**
   * @param key the key the template is typed with, e.g. "forin"
   */
  public JSForInPostfixTemplate(@NotNull String key) {
    // Under its own key the template applies in code of any language level.
    super(key, "for (var key in expr) {}", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    return "for (var $key$ in $expr$) {\n$END$\n}";
  }

  @Override
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    super.setVariables(template, element);
    // The key name defaults to "key", and the editor always stops there so it can be renamed.
    template.addVariable("key", new TextExpression("key"), true);
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
