package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A "Generate" action for JavaScript: enabled when the caret is in a class or object literal its
 * handler can generate members for, and running that handler.
 */
public abstract class BaseJSGenerateAction extends AnAction {
  /**
   * Called from both update and actionPerformed, so it should be cheap; the subclasses here return
   * a new handler each time.
   */
  @NotNull
  protected abstract BaseJSGenerateHandler getGenerateHandler();

  /**
   * The class or object literal to generate into, by default the one around the caret.
   */
  @Nullable
  protected PsiElement getMemberContainer(@Nullable VirtualFile file, @Nullable Editor editor, @Nullable PsiFile psiFile) {
    // Without a file and an editor there is no caret, so the action is hidden.
    if (psiFile == null || editor == null) return null;
    return BaseJSGenerateHandler.findClassOrObjectLiteral(psiFile, editor, element -> true);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    final Editor editor = e.getData(CommonDataKeys.EDITOR);
    final PsiFile psiFile = e.getData(CommonDataKeys.PSI_FILE);
    // Missing context makes the action do nothing.
    if (project == null || editor == null || psiFile == null) return;
    getGenerateHandler().invoke(project, editor, psiFile);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final Editor editor = e.getData(CommonDataKeys.EDITOR);
    final PsiFile psiFile = e.getData(CommonDataKeys.PSI_FILE);
    final PsiElement container = getMemberContainer(e.getData(CommonDataKeys.VIRTUAL_FILE), editor, psiFile);
    // Enabled and visible are set together: outside a valid target the action is hidden, not
    // greyed out.
    e.getPresentation().setEnabledAndVisible(container != null && getGenerateHandler().isValidForTarget(container));
  }

  /**
   * True for a class (not an interface), which can get fields, constructors and methods.
   */
  public static boolean isClassWithMembersToGenerate(@Nullable PsiElement target) {
    // Interfaces are excluded.
    return target instanceof JSClass && !((JSClass)target).isInterface();
  }
}
