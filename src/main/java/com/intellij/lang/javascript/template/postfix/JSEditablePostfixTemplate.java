/*
 * The expressions a user-written postfix template can apply to. Every candidate that ends at the
 * offset and passes DEFAULT_CONDITION is filtered by this template's own conditions, and the
 * topmost option can cut the list to one. getExpressions depends on meetsConditions for that
 * filter.
 */
package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.editable.EditablePostfixTemplateWithMultipleExpressions;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A postfix template written by the user: its text is a live template where $EXPR$ stands for the
 * expression it is applied to. It applies to the expressions that end where its key is typed and
 * meet one of its conditions (any expression when it has none), or to the outermost of them only.
 */
public class JSEditablePostfixTemplate extends EditablePostfixTemplateWithMultipleExpressions<PostfixTemplateExpressionCondition<JSExpression>> {
  /**
   * Takes a live template that is already built.
   */
  public JSEditablePostfixTemplate(@NotNull String templateId,
                                   @NotNull String templateName,
                                   @NotNull TemplateImpl liveTemplate,
                                   @NotNull String example,
                                   @NotNull Set<? extends PostfixTemplateExpressionCondition<JSExpression>> expressionConditions,
                                   boolean useTopmostExpression,
                                   @NotNull PostfixTemplateProvider provider) {
    super(templateId, templateName, liveTemplate, example, expressionConditions, useTopmostExpression, provider);
  }

  /**
   * Builds the live template from plain text with createTemplate, then delegates to the
   * constructor above.
   */
  protected JSEditablePostfixTemplate(@NotNull String templateId,
                                      @NotNull String templateName,
                                      @NotNull String templateText,
                                      @NotNull String example,
                                      @NotNull Set<? extends PostfixTemplateExpressionCondition<JSExpression>> expressionConditions,
                                      boolean useTopmostExpression,
                                      @NotNull PostfixTemplateProvider provider) {
    this(templateId, templateName, createTemplate(templateText), example, expressionConditions, useTopmostExpression, provider);
  }

  @NotNull
  @Override
  protected List<PsiElement> getExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
    // These candidates are what the template's own conditions then filter.
    final List<PsiElement> candidates =
      JSPostfixTemplateUtils.selectorAllExpressionsWithCurrentOffset(JSPostfixTemplateUtils.DEFAULT_CONDITION).getExpressions(context, document, offset);
    final List<PsiElement> result = new ArrayList<>();
    for (PsiElement candidate : candidates) {
      // The cast assumes that every candidate from this selector is a JSExpression.
      if (meetsConditions((JSExpression)candidate)) result.add(candidate);
    }
    if (isUseTopmostExpression() && !result.isEmpty()) {
      // The code treats the last match as the outermost one. For example, with matches [b, a.b],
      // only a.b is kept.
      return ContainerUtil.newArrayList(ContainerUtil.getLastItem(result));
    }
    // When nothing matches, the list is empty and the template is not offered.
    return result;
  }

  /**
   * Conditions are combined with OR. For example, with conditions {boolean, not-null}, an
   * expression that passes only the boolean condition still qualifies.
   */
  private boolean meetsConditions(@NotNull JSExpression expression) {
    final Set<PostfixTemplateExpressionCondition<JSExpression>> conditions = getExpressionConditions();
    // A template with no conditions accepts every candidate.
    if (conditions.isEmpty()) return true;
    for (PostfixTemplateExpressionCondition<JSExpression> condition : conditions) {
      if (condition.value(expression)) return true;
    }
    return false;
  }
}
