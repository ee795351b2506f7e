// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.settings;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.editable.EditablePostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.editable.EditablePostfixTemplateWithMultipleExpressions;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateEditor;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.ui.components.JBCheckBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * The settings panel of a user-defined postfix template: the template text, the expression conditions, and whether it
 * applies to the topmost expression.
 */
public abstract class PostfixTemplateEditorBase<Condition extends PostfixTemplateExpressionCondition> implements PostfixTemplateEditor {
  @NotNull protected final PostfixTemplateProvider myProvider;
  @NotNull protected final Document myTemplateDocument;
  protected final Editor myTemplateEditor;
  @NotNull protected final DefaultListModel<Condition> myExpressionTypesListModel = new DefaultListModel<>();
  @NotNull protected final JBCheckBox myApplyToTheTopmostJBCheckBox = new JBCheckBox("Apply to the topmost expression");
  @NotNull protected final JPanel myEditTemplateAndConditionsPanel = new JPanel();

  protected PostfixTemplateEditorBase(@NotNull PostfixTemplateProvider provider, boolean showExpressionTypes) {
    myProvider = provider;
    myTemplateDocument = EditorFactory.getInstance().createDocument("");
    myTemplateEditor = EditorFactory.getInstance().createEditor(myTemplateDocument, null);
    myEditTemplateAndConditionsPanel.setLayout(new BoxLayout(myEditTemplateAndConditionsPanel, BoxLayout.Y_AXIS));
    if (showExpressionTypes) {
      myEditTemplateAndConditionsPanel.add(new JList<>(myExpressionTypesListModel));
      // The group filled here is dropped at once and the list has no add button, so the actions
      // are never offered; the IDE's editor puts the list in a toolbar whose add button fills such
      // a group each time and shows it as a popup.
      DefaultActionGroup group = new DefaultActionGroup();
      fillConditions(group);
    }
    myEditTemplateAndConditionsPanel.add(myApplyToTheTopmostJBCheckBox);
  }

  /**
   * Adds the actions that add the conditions a template may have.
   */
  protected abstract void fillConditions(@NotNull DefaultActionGroup group);

  /**
   * Shows the template: its text, conditions and topmost flag (a new, empty template for null).
   */
  public void setTemplate(@Nullable PostfixTemplate rawTemplate) {
    myExpressionTypesListModel.clear();
    myApplyToTheTopmostJBCheckBox.setSelected(false);
    String text = "";
    if (rawTemplate instanceof EditablePostfixTemplate) {
      text = ((EditablePostfixTemplate)rawTemplate).getLiveTemplate().getString();
    }
    if (rawTemplate instanceof EditablePostfixTemplateWithMultipleExpressions) {
      EditablePostfixTemplateWithMultipleExpressions<?> template = (EditablePostfixTemplateWithMultipleExpressions<?>)rawTemplate;
      for (Object condition : template.getExpressionConditions()) {
        @SuppressWarnings("unchecked") Condition typed = (Condition)condition;
        myExpressionTypesListModel.addElement(typed);
      }
      myApplyToTheTopmostJBCheckBox.setSelected(template.isUseTopmostExpression());
    }
    myTemplateDocument.setText(text);
  }

  /**
   * Adds a condition to the list of the editor.
   */
  protected static class AddConditionAction<C extends PostfixTemplateExpressionCondition> extends AnAction {
    private final PostfixTemplateEditorBase<C> myEditor;
    private final C myCondition;

    public AddConditionAction(@NotNull PostfixTemplateEditorBase<C> editor, @NotNull C condition) {
      super(condition.getPresentableName());
      myEditor = editor;
      myCondition = condition;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      myEditor.myExpressionTypesListModel.addElement(myCondition);
    }
  }
}
