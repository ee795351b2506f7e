/*
 * Supplies the settings-page editor for TypeScript postfix templates and turns the user's input
 * into a TypeScriptEditablePostfixTemplate. It offers two JavaScript expression conditions for the
 * user to attach, and createTemplate gathers the chosen conditions, the edited text and the
 * topmost checkbox state into a new template. All of that state lives in fields inherited from
 * PostfixTemplateEditorBase.
 */
package com.intellij.lang.typescript.template.postfix;

import com.intellij.codeInsight.template.postfix.settings.PostfixTemplateEditorBase;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.template.postfix.JSTemplateExpressionCondition;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.util.containers.ContainerUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class TypeScriptPostfixTemplateEditor
  extends PostfixTemplateEditorBase<PostfixTemplateExpressionCondition<JSExpression>> {
  public TypeScriptPostfixTemplateEditor(@NotNull PostfixTemplateProvider provider) {
    super(provider, true);
  }

  @Override
  protected void fillConditions(@NotNull DefaultActionGroup group) {
    // The array and non-void conditions are the only choices the add-condition menu offers.
    group.add(new AddConditionAction(this, new JSTemplateExpressionCondition.ArrayCondition()));
    group.add(new AddConditionAction(this, new JSTemplateExpressionCondition.NonVoidCondition()));
  }

  @NotNull
  @Override
  public PostfixTemplate createTemplate(@NotNull String templateId, @NotNull String templateName) {
    // A LinkedHashSet keeps the conditions in the order they appear in the list and silently drops
    // duplicates.
    Set<PostfixTemplateExpressionCondition<JSExpression>> conditions = new LinkedHashSet<>();
    ContainerUtil.addAll(conditions, myExpressionTypesListModel.elements());
    // The body is read from the template editor's document as raw text, so the two-name
    // constructor parses it; the example is always empty.
    return new TypeScriptEditablePostfixTemplate(templateId, templateName, myTemplateEditor.getDocument().getText(), "", conditions,
                                                 myApplyToTheTopmostJBCheckBox.isSelected(), myProvider);
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    // Returns the inherited panel that holds both the template text editor and the condition list.
    return myEditTemplateAndConditionsPanel;
  }
}
