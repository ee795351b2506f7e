/*
 * Defines a user-editable TypeScript postfix template that wraps a live template, a set of
 * JavaScript expression conditions and a topmost-expression flag, and hands all of them to the
 * JavaScript base template. Three constructors accept the template body either as raw text or as
 * an already built TemplateImpl, and the raw-text forms run it through createTemplate first. The
 * overridden isBuiltin marks every instance as not built-in.
 */
package com.intellij.lang.typescript.template.postfix;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.template.postfix.JSEditablePostfixTemplate;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TypeScriptEditablePostfixTemplate extends JSEditablePostfixTemplate {
  /**
   * Convenience form for a fresh template: the name is passed twice, so the template's id and its
   * displayed name are equal.
   */
  public TypeScriptEditablePostfixTemplate(@NotNull String templateName,
                                           @NotNull String templateText,
                                           @NotNull String example,
                                           @NotNull Set<PostfixTemplateExpressionCondition<JSExpression>> expressionConditions,
                                           boolean useTopmostExpression,
                                           @NotNull PostfixTemplateProvider provider) {
    // Text is converted with createTemplate before delegating, so callers never build a
    // TemplateImpl themselves.
    this(templateName, templateName, createTemplate(templateText), example, expressionConditions, useTopmostExpression, provider);
  }

  /**
   * Raw-text variant for subclasses that need an id differing from the name; the body is still
   * parsed by createTemplate before it reaches the base class.
   */
  protected TypeScriptEditablePostfixTemplate(@NotNull String templateId,
                                              @NotNull String templateName,
                                              @NotNull String liveTemplate,
                                              @NotNull String example,
                                              @NotNull Set<PostfixTemplateExpressionCondition<JSExpression>> expressionConditions,
                                              boolean useTopmostExpression,
                                              @NotNull PostfixTemplateProvider provider) {
    super(templateId, templateName, createTemplate(liveTemplate), example, expressionConditions, useTopmostExpression, provider);
  }

  /**
   * Used when the live template already exists, as when the provider restores a template from
   * saved XML, so no text conversion happens here.
   */
  public TypeScriptEditablePostfixTemplate(@NotNull String templateId,
                                           @NotNull String templateName,
                                           @NotNull TemplateImpl liveTemplate,
                                           @NotNull String example,
                                           @NotNull Set<PostfixTemplateExpressionCondition<JSExpression>> expressionConditions,
                                           boolean useTopmostExpression,
                                           @NotNull PostfixTemplateProvider provider) {
    super(templateId, templateName, liveTemplate, example, expressionConditions, useTopmostExpression, provider);
  }

  /**
   * Every instance reports false whichever constructor created it, so the platform treats these
   * templates as user-defined.
   */
  @Override
  public boolean isBuiltin() {
    return false;
  }
}
