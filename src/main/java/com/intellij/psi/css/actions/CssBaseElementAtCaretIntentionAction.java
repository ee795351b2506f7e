package com.intellij.psi.css.actions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.css.util.CssPsiUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * An intention on the stylesheet element at the caret; offered only in stylesheet code.
 */
public abstract class CssBaseElementAtCaretIntentionAction extends BaseElementAtCaretIntentionAction {
  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // Validity is checked first so a deleted element is rejected before its language is looked up;
    // a null language means non-stylesheet code.
    return element.isValid() && CssPsiUtil.getStylesheetLanguage(element) != null;
  }
}
