// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import org.jetbrains.annotations.NotNull;

public class DefaultCreateFromTemplateHandler {
  public boolean handlesTemplate(@NotNull FileTemplate template) {
    return true;
  }

  /** Adds to the directory a file of the name (with the template's extension, where it lacks one) and the text. */
  @NotNull
  public PsiElement createFromTemplate(@NotNull Project project, @NotNull PsiDirectory directory, @NotNull String fileName,
                                       @NotNull FileTemplate template, @NotNull String templateText) {
    String name = checkAppendExtension(fileName, template);
    // IntelliJ first checks that the directory can take the name; this stub does not.
    PsiFile file = PsiFileFactory.getInstance(project).createFileFromText(name, FileTypeRegistry.getInstance().getFileTypeByFileName(name), templateText);
    return directory.add(file);
  }

  protected String checkAppendExtension(String fileName, @NotNull FileTemplate template) {
    String suggestedFileNameEnd = "." + template.getExtension();
    if (template.getExtension().isEmpty() || fileName.endsWith(suggestedFileNameEnd)) {
      return fileName;
    }
    return fileName + suggestedFileNameEnd;
  }
}
