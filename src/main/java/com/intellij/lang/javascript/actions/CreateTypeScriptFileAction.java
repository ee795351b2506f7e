/*
 * Provides a TypeScript create-file action whose dialog offers two kinds, plain TypeScript and
 * TypeScript JSX, each tied to the template of the same name. Before the file is created, the
 * plain template is swapped for the JSX one when the typed name already ends in .tsx.
 */
package com.intellij.lang.javascript.actions;

import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.actions.CreateFileFromTemplateDialog;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class CreateTypeScriptFileAction extends CreateFileFromTemplateAction implements DumbAware {
  public static final String TS_TEMPLATE_NAME = "TypeScript File";
  public static final String TSX_TEMPLATE_NAME = "TypeScript JSX File";

  public CreateTypeScriptFileAction() {
    super(TS_TEMPLATE_NAME, "Creates a new TypeScript file", TypeScriptFileType.INSTANCE.getIcon());
  }

  @Override
  protected void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder) {
    builder
      .setTitle("New TypeScript file")
      .addKind(TS_TEMPLATE_NAME, TypeScriptFileType.INSTANCE.getIcon(), TS_TEMPLATE_NAME)
      .addKind(TSX_TEMPLATE_NAME, TypeScriptJSXFileType.INSTANCE.getIcon(), TSX_TEMPLATE_NAME);
  }

  @Override
  protected String getActionName(PsiDirectory directory, @NotNull String newName, String templateName) {
    return "Create TypeScript file " + newName;
  }

  @Override
  protected PsiFile createFile(String name, String templateName, PsiDirectory dir) {
    // For example, a.tsx with TypeScript File switches to TypeScript JSX File. The name a.ts keeps
    // its template, and so does any name when the JSX template was already chosen.
    final String ext = name.endsWith(".tsx") && TS_TEMPLATE_NAME.equals(templateName) ? TSX_TEMPLATE_NAME : templateName;
    return super.createFile(name, ext, dir);
  }
}
