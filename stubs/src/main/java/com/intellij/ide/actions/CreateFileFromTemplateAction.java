// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.actions;

import com.intellij.ide.fileTemplates.DefaultCreateFromTemplateHandler;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import java.util.Properties;
import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dialog asking for the new file's name is never shown, so nothing is created from a user action. A file made
 * from a template gets the template's text with its NAME and the default properties filled in, through the
 * registered handler that handles the template (or the plain one); no editor opens.
 */
public abstract class CreateFileFromTemplateAction extends AnAction {
  private static final ExtensionPointName<DefaultCreateFromTemplateHandler> ourHandlers =
    ExtensionPointName.create("com.intellij.createFromTemplateHandler");

  public CreateFileFromTemplateAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  @Nullable
  public static PsiFile createFileFromTemplate(@NotNull String name,
                                               @NotNull FileTemplate template,
                                               @NotNull PsiDirectory dir,
                                               @Nullable String defaultTemplateProperty,
                                               boolean openFile) {
    Properties properties = FileTemplateManager.getInstance(dir.getProject()).getDefaultProperties();
    properties.setProperty("NAME", name);
    DefaultCreateFromTemplateHandler handler = ourHandlers.extensions().filter(h -> h.handlesTemplate(template)).findFirst()
      .orElseGet(DefaultCreateFromTemplateHandler::new);
    return (PsiFile)handler.createFromTemplate(dir.getProject(), dir, name, template, template.getText(properties));
  }

  protected abstract void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder);

  protected abstract String getActionName(PsiDirectory directory, @NotNull String newName, String templateName);

  @Nullable
  protected PsiFile createFile(String name, String templateName, PsiDirectory dir) {
    FileTemplate template = FileTemplateManager.getInstance(dir.getProject()).getInternalTemplate(templateName);
    return createFileFromTemplate(name, template, dir, null, true);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
