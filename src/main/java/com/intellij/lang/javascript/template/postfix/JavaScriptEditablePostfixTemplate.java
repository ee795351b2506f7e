/*
 * Adds a minimum language level to a user-defined JavaScript postfix template. The level is stored
 * at construction, and isApplicable checks it against the code at the caret before it lets the
 * superclass apply the expression conditions and the topmost choice.
 */
package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A user-defined JavaScript postfix template that needs a minimum language level: it applies only
 * in code of that level or a higher one.
 */
public class JavaScriptEditablePostfixTemplate extends JSEditablePostfixTemplate {
  /**
   * The lowest level the code at the caret must have; getLevel exposes it.
   */
  @NotNull private final JSLanguageLevel myLevel;

  /**
   * Takes an already built live template; the text constructor ends up here.
   */
  public JavaScriptEditablePostfixTemplate(@NotNull String templateId,
                                           @NotNull String templateName,
                                           @NotNull TemplateImpl liveTemplate,
                                           @NotNull String example,
                                           @NotNull JSLanguageLevel level,
                                           @NotNull Set<? extends PostfixTemplateExpressionCondition<JSExpression>> expressionConditions,
                                           boolean useTopmostExpression,
                                           @NotNull PostfixTemplateProvider provider) {
    // The superclass keeps the conditions, the topmost flag and the provider; only the level stays
    // in this class.
    super(templateId, templateName, liveTemplate, example, expressionConditions, useTopmostExpression, provider);
    myLevel = level;
  }

  public JavaScriptEditablePostfixTemplate(@NotNull String templateId,
                                           @NotNull String templateName,
                                           @NotNull String templateText,
                                           @NotNull String example,
                                           @NotNull JSLanguageLevel level,
                                           @NotNull Set<? extends PostfixTemplateExpressionCondition<JSExpression>> expressionConditions,
                                           boolean useTopmostExpression,
                                           @NotNull PostfixTemplateProvider provider) {
    // createTemplate builds the live template from the text before delegating.
    this(templateId, templateName, createTemplate(templateText), example, level, expressionConditions, useTopmostExpression, provider);
  }

  @NotNull
  public JSLanguageLevel getLevel() {
    // The stored minimum level, for code outside this class.
    return myLevel;
  }

  /**
   * Two checks run in order: the language level first, then whatever the superclass requires.
   */
  @Override
  public boolean isApplicable(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset) {
    // Code of other dialects than plain JavaScript has no level and takes any template.
    final JSLanguageLevel level = JSLanguageLevel.ofElement(context);
    // Code whose level is below myLevel is rejected here, without running the superclass checks.
    if (level != null && !level.isAtLeast(myLevel)) return false;
    // Code whose level passes, or that has no level, still has to meet the superclass conditions.
    return super.isApplicable(context, copyDocument, newOffset);
  }
}
