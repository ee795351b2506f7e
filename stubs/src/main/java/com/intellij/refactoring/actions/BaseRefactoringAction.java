// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.actions;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action that runs a refactoring handler on the editor's file or on the chosen elements.
 */
public abstract class BaseRefactoringAction extends AnAction {
  protected abstract boolean isAvailableInEditorOnly();

  protected abstract boolean isEnabledOnElements(PsiElement @NotNull [] elements);

  @Nullable
  protected abstract RefactoringActionHandler getHandler(@NotNull DataContext dataContext);

  protected boolean isAvailableOnElementInEditorAndFile(@NotNull PsiElement element,
                                                        @NotNull Editor editor,
                                                        @NotNull PsiFile file,
                                                        @NotNull DataContext context) {
    return true;
  }

  protected boolean isAvailableForLanguage(Language language) {
    return true;
  }

  /**
   * Nothing here consults isAvailableOnElementInEditorAndFile or isAvailableForLanguage, and
   * documents are not committed first, while the IDE's action uses those checks to enable itself
   * and commits documents before calling the handler.
   */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Project project = e.getProject();
    if (project == null) return;
    RefactoringActionHandler handler = getHandler(dataContext);
    if (handler == null) return;
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    if (editor != null && file != null) {
      handler.invoke(project, editor, file, dataContext);
    }
    else if (!isAvailableInEditorOnly()) {
      PsiElement[] elements = e.getData(LangDataKeys.PSI_ELEMENT_ARRAY);
      if (elements != null && isEnabledOnElements(elements)) handler.invoke(project, elements, dataContext);
    }
  }
}
