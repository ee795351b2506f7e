/*
 * Turns an expression that stands as a statement of its own into a var declaration and offers a
 * name suggested from the expression. Unlike the let and const templates, it applies at any
 * language level, needing only the outermost expression ending at the caret that is not an
 * assignment target. setVariables fills the open name field, and getElementToRemove replaces the
 * whole expression statement.
 */
package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Declares a variable holding the expression: {@code expr.var} gives {@code var name = expr;}.
 */
public class JSIntroduceVarPostfixTemplate extends StringBasedPostfixTemplate {
  public JSIntroduceVarPostfixTemplate() {
    // DEFAULT_CONDITION alone, with no ES6 check, since var is allowed at every level.
    super("var", "var name = expr;", JSPostfixTemplateUtils.selectorTopmost(JSPostfixTemplateUtils.DEFAULT_CONDITION));
  }

  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The caret ends past the semicolon after the name is edited.
    return "var $name$ = $expr$;$END$";
  }

  @Override
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    // $expr$ is bound by the superclass before the name variable is added.
    super.setVariables(template, element);
    // A suggestion is asked only of a JSExpression; anything else gives null.
    final String name =
      element instanceof JSExpression ? JSNameSuggestionsUtil.generateVariableNameFromExpression((JSExpression)element, element) : null;
    // A null or empty suggestion falls back to "name"; true makes the editor stop there.
    template.addVariable("name", new TextExpression(name != null && !name.isEmpty() ? name : "name"), true);
  }

  @Override
  protected PsiElement getElementToRemove(PsiElement expr) {
    // The template makes a statement, which takes the place of the expression statement.
    return expr.getParent() instanceof JSExpressionStatement ? expr.getParent() : expr;
  }
}
