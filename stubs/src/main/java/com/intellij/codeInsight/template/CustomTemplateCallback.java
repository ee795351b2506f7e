// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Set;

/**
 * Where a custom (e.g. Emmet) template is expanded: the editor, the file, and the template contexts that apply there.
 */
public class CustomTemplateCallback {
  private final Editor myEditor;
  private final PsiFile myFile;
  /**
   * Left empty here, so findApplicableTemplate gives null; IntelliJ works out the contexts that
   * apply at the caret.
   */
  protected Set<TemplateContextType> myApplicableContextTypes = Collections.emptySet();

  public CustomTemplateCallback(@NotNull Editor editor, @NotNull PsiFile file) {
    myEditor = editor;
    myFile = file;
  }

  @NotNull
  public Editor getEditor() {
    return myEditor;
  }

  @NotNull
  public PsiFile getFile() {
    return myFile;
  }

  @NotNull
  public Project getProject() {
    return myFile.getProject();
  }

  /**
   * The element at the caret, or the file.
   */
  @NotNull
  public PsiElement getContext() {
    int offset = myEditor.getCaretModel().getOffset();
    PsiElement element = myFile.findElementAt(offset > 0 ? offset - 1 : offset);
    return element != null ? element : myFile;
  }

  /**
   * The live template with the key that applies here; templates are looked up in the template settings.
   */
  @Nullable
  public TemplateImpl findApplicableTemplate(@NotNull String key) {
    for (TemplateContextType contextType : myApplicableContextTypes) {
      TemplateImpl template = TemplateSettings.getInstance().getTemplate(key, contextType.getContextId());
      if (template != null) {
        return template;
      }
    }
    return null;
  }
}
