// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An intention that suppresses an inspection at the element under the caret.
 */
public abstract class SuppressIntentionAction implements IntentionAction {
  public static final SuppressIntentionAction[] EMPTY_ARRAY = new SuppressIntentionAction[0];

  public abstract boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element);

  public abstract void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException;

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    PsiElement element = getElement(editor, file);
    return element != null && isAvailable(project, editor, element);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    PsiElement element = getElement(editor, file);
    if (element != null) {
      invoke(project, editor, element);
    }
  }

  @Nullable
  private static PsiElement getElement(@Nullable Editor editor, @Nullable PsiFile file) {
    if (editor == null || file == null) {
      return null;
    }
    return file.findElementAt(editor.getCaretModel().getOffset());
  }
}
