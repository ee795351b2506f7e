/*
 * Supplies the JavaScript and TypeScript postfix templates to the IDE's postfix framework: a fixed
 * set of built-in templates, plus user-editable templates that are read from and written to XML
 * elements. Reading rebuilds an editable template from its live template, expression conditions,
 * topmost-expression flag and a language-level attribute. Writing stores that same attribute and
 * then hands the rest to the shared utility, so the two methods must keep using the same attribute
 * name. The expansion hooks are no-ops and the pre-check returns the copied file unchanged.
 */
package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplatesUtils;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateEditor;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPostfixTemplateProvider implements PostfixTemplateProvider {
  /**
   * Built once per provider instance; two template classes also appear a second time, built with
   * an explicit string argument.
   */
  private final Set<PostfixTemplate> myBuiltinTemplates = ContainerUtil.newHashSet(
    new JSReturnStatementPostfixTemplate(),
    new JSIfStatementPostfixTemplate(),
    new JSAwaitPostfixTemplate(),
    new JSElseStatementPostfixTemplate(),
    new JSNullStatementPostfixTemplate(),
    new JSNotNullStatementPostfixTemplate(),
    new JSForOfPostfixTemplate(),
    new JSDForOfPostfixTemplate(),
    new JSArgumentPostfixTemplate(),
    new JSIntroduceVarPostfixTemplate(),
    new JSIntroduceConstPostfixTemplate(),
    new JSIntroduceLetPostfixTemplate(),
    new JSDestructPostfixTemplate(),
    new JSNotExpressionPostfixTemplate(),
    new JSNotExpressionPostfixTemplate("!"),
    new JSTypeOfExpressionPostfixTemplate(),
    new JSParenthesizedPostfixTemplate(),
    new JSForInPostfixTemplate(),
    new JSForInPostfixTemplate("forin"),
    new JSLogPostfixTemplate(),
    new JSUndefPostfixTemplate(),
    new JSIfTypeOfPostfixTemplate(),
    new JSIfInstanceOfPostfixTemplate(),
    new JSThrowStatementPostfixTemplate(),
    new JSSwitchPostfixTemplate()
  );

  @Override
  @NotNull
  public String getId() {
    return "builtin.js";
  }

  @Nullable
  @Override
  public String getPresentableName() {
    return "JavaScript and TypeScript";
  }

  @NotNull
  @Override
  public Set<PostfixTemplate> getTemplates() {
    // Returns the field itself, not a copy, so every caller shares this one set.
    return myBuiltinTemplates;
  }

  @Override
  public boolean isTerminalSymbol(char currentChar) {
    // Either character ends the expression before a template key, so a key can follow '!' as well
    // as '.'.
    return currentChar == '.' || currentChar == '!';
  }

  @Override
  public void preExpand(@NotNull PsiFile file, @NotNull Editor editor) {

  }

  @Override
  public void afterExpand(@NotNull PsiFile file, @NotNull Editor editor) {

  }

  @NotNull
  @Override
  public PsiFile preCheck(@NotNull final PsiFile copyFile, @NotNull Editor realEditor, int currentOffset) {
    return copyFile;
  }

  @Nullable
  @Override
  public PostfixTemplateEditor createEditor(@Nullable PostfixTemplate templateToEdit) {
    // A null template means a new template is being created; any other non-editable template, such
    // as a built-in one, gets no editor.
    if (templateToEdit != null && !(templateToEdit instanceof JavaScriptEditablePostfixTemplate)) return null;
    final JavaScriptPostfixTemplateEditor editor = new JavaScriptPostfixTemplateEditor(this);
    editor.setTemplate(templateToEdit);
    return editor;
  }

  private static final String LANGUAGE_LEVEL_ATTR = "language-level";

  @Nullable
  @Override
  public JavaScriptEditablePostfixTemplate readExternalTemplate(@NotNull String id,
                                                                @NotNull String name,
                                                                @NotNull Element template) {
    // A null result from the live-template reader drops this stored entry entirely rather than
    // building a partial template.
    final TemplateImpl liveTemplate = PostfixTemplatesUtils.readExternalLiveTemplate(template, this);
    if (liveTemplate == null) return null;

    final Set<PostfixTemplateExpressionCondition<JSExpression>> conditions =
      PostfixTemplatesUtils.readExternalConditions(template, JSPostfixTemplateUtils::createCondition);
    final boolean useTopmostExpression = PostfixTemplatesUtils.readExternalTopmostAttribute(template);
    final String languageLevelAttributeValue = template.getAttributeValue(LANGUAGE_LEVEL_ATTR);

    // The attribute value is passed on even when the attribute is absent, in which case it is
    // null.
    JSLanguageLevel level = JSLanguageLevel.ofId(languageLevelAttributeValue);

    return new JavaScriptEditablePostfixTemplate(id, name, liveTemplate, "", level, conditions, useTopmostExpression, this);
  }

  @Override
  public void writeExternalTemplate(@NotNull PostfixTemplate template, @NotNull Element parentElement) {
    // Templates that are not editable are never persisted; the call is silently ignored for them.
    if (template instanceof JavaScriptEditablePostfixTemplate) {
      final JSLanguageLevel level = ((JavaScriptEditablePostfixTemplate)template).getLevel();
      // The level is written as its id, which the reader turns back into a level with ofId.
      parentElement.setAttribute(LANGUAGE_LEVEL_ATTR, level.getId());
      PostfixTemplatesUtils.writeExternalTemplate(template, parentElement);
    }
  }
}
