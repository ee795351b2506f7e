// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates.editable;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user-defined postfix template over expressions that meet any of its conditions (all expressions when there are
 * none); it may apply to the topmost expression only.
 */
public abstract class EditablePostfixTemplateWithMultipleExpressions<ConditionType extends PostfixTemplateExpressionCondition>
  extends EditablePostfixTemplate {
  @NotNull private final Set<ConditionType> myExpressionConditions;
  private final boolean myUseTopmostExpression;

  protected EditablePostfixTemplateWithMultipleExpressions(@NotNull String templateId,
                                                           @NotNull String templateName,
                                                           @NotNull TemplateImpl liveTemplate,
                                                           @NotNull String example,
                                                           @NotNull Set<? extends ConditionType> expressionConditions,
                                                           boolean useTopmostExpression,
                                                           @NotNull PostfixTemplateProvider provider) {
    super(templateId, templateName, liveTemplate, example, provider);
    myExpressionConditions = Collections.unmodifiableSet(new LinkedHashSet<>(expressionConditions));
    myUseTopmostExpression = useTopmostExpression;
  }

  @NotNull
  public Set<ConditionType> getExpressionConditions() {
    return myExpressionConditions;
  }

  public boolean isUseTopmostExpression() {
    return myUseTopmostExpression;
  }
}
