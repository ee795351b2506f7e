// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates.editable;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

/**
 * The settings panel where a user-defined postfix template is edited.
 */
public interface PostfixTemplateEditor {
  @NotNull
  PostfixTemplate createTemplate(@NotNull String templateId, @NotNull String templateName);

  @NotNull
  JComponent getComponent();
}
