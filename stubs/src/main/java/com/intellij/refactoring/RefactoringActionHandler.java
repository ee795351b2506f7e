// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts a refactoring from the editor's caret or from chosen elements.
 */
public interface RefactoringActionHandler {
  void invoke(@NotNull Project project, Editor editor, PsiFile file, @Nullable DataContext dataContext);

  void invoke(@NotNull Project project, PsiElement @NotNull [] elements, @Nullable DataContext dataContext);
}
