/*
 * Provides the settings editor for user-defined JavaScript postfix templates, adding a minimum
 * language level choice above the inherited template text and conditions panel. setTemplate loads
 * a template into the inherited fields and then puts its level into the combo box. createTemplate
 * reads the current editor state and builds a new JavaScriptEditablePostfixTemplate: the
 * conditions list, the template text, the topmost-expression checkbox and the selected level. The
 * combo box is the only state this class adds; everything else lives in the base class.
 */
package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.settings.PostfixTemplateEditorBase;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptPostfixTemplateEditor extends PostfixTemplateEditorBase<PostfixTemplateExpressionCondition<JSExpression>> {
  @NotNull
  private final JPanel myPanel;
  @NotNull
  private final ComboBox<JSLanguageLevel> myLanguageLevelCombo = new ComboBox<>(JSLanguageLevel.getVisibleLevels().toArray(new JSLanguageLevel[0]));

  public JavaScriptPostfixTemplateEditor(@NotNull PostfixTemplateProvider provider) {
    super(provider, false);

    // Stacks the labelled level combo above the inherited template-and-conditions panel, which
    // fills the remaining vertical space.
    myPanel = FormBuilder.createFormBuilder()
      .addLabeledComponent("Minimum language level:", myLanguageLevelCombo)
      .addComponentFillVertically(myEditTemplateAndConditionsPanel, 4)
      .getPanel();
  }

  @Override
  public void setTemplate(@Nullable PostfixTemplate rawTemplate) {
    // The base call runs first so the inherited fields are loaded before the level is set.
    super.setTemplate(rawTemplate);

    // A null template resets the level to DEFAULT. A template that is not a
    // JavaScriptEditablePostfixTemplate leaves the previous selection unchanged.
    if (rawTemplate == null) {
      myLanguageLevelCombo.setSelectedItem(JSLanguageLevel.DEFAULT);
    }
    else if (rawTemplate instanceof JavaScriptEditablePostfixTemplate) {
      myLanguageLevelCombo.setSelectedItem(((JavaScriptEditablePostfixTemplate)rawTemplate).getLevel());
    }
  }

  /**
   * The body is empty, so this editor adds no condition actions to the group.
   */
  @Override
  protected void fillConditions(@NotNull DefaultActionGroup group) {
  }

  @NotNull
  @Override
  public PostfixTemplate createTemplate(@NotNull String templateId, @NotNull String templateName) {
    // LinkedHashSet keeps the list's order and drops duplicate conditions.
    Set<PostfixTemplateExpressionCondition<JSExpression>> conditions = new LinkedHashSet<>();
    ContainerUtil.addAll(conditions, myExpressionTypesListModel.elements());

    String templateText = myTemplateEditor.getDocument().getText();
    boolean useTopmostExpression = myApplyToTheTopmostJBCheckBox.isSelected();
    // tryCast gives null when the selection is not a JSLanguageLevel, for example when nothing is
    // selected, and coalesce then falls back to DEFAULT.
    JSLanguageLevel item = ObjectUtils.coalesce(ObjectUtils.tryCast(myLanguageLevelCombo.getSelectedItem(), JSLanguageLevel.class),
                                                JSLanguageLevel.DEFAULT);

    JavaScriptEditablePostfixTemplate template =
      new JavaScriptEditablePostfixTemplate(templateId, templateName, templateText, "", item,
                                            conditions, useTopmostExpression, myProvider);

    return template;
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myPanel;
  }
}
