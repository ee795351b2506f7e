// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

/**
 * Starts a live template at the caret (the action behind the template's entry in a list).
 */
public class InvokeTemplateAction {
  private final TemplateImpl myTemplate;
  private final Editor myEditor;
  private final Project myProject;

  /**
   * The mnemonic set is ignored here; the IDE picks the entry's mnemonic from it.
   */
  public InvokeTemplateAction(@NotNull TemplateImpl template, @NotNull Editor editor, @NotNull Project project, @NotNull Set<Character> usedMnemonicsSet) {
    myTemplate = template;
    myEditor = editor;
    myProject = project;
  }

  public void perform() {
    TemplateManager.getInstance(myProject).startTemplate(myEditor, myTemplate);
  }
}
