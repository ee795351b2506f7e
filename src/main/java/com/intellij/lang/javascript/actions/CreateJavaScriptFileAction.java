/*
 * Provides a create-file action whose dialog offers a single kind, backed by the template named
 * JavaScript File. The action is named after the new file.
 */
package com.intellij.lang.javascript.actions;

import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.actions.CreateFileFromTemplateDialog;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

import org.jetbrains.annotations.NotNull;

public class CreateJavaScriptFileAction extends CreateFileFromTemplateAction implements DumbAware {

  public CreateJavaScriptFileAction() {
    super("JavaScript File", "Creates a JavaScript file from the specified template", JavaScriptSupportLoader.JAVASCRIPT.getIcon());
  }

  @Override
  protected void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder) {
    builder
      .setTitle("New JavaScript file")
      .addKind("JavaScript file", JavaScriptSupportLoader.JAVASCRIPT.getIcon(), "JavaScript File");
  }

  @Override
  protected String getActionName(PsiDirectory directory, @NotNull String newName, String templateName) {
    return "Create JavaScript file " + newName;
  }
}
