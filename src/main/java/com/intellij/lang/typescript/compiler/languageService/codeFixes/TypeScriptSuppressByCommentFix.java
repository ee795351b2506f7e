/*
 * Offers an intention that puts a @ts-ignore comment before the nearest element of the holder
 * class given to the constructor. Both isAvailable and invoke find the element at the caret,
 * falling back to the one just before it, and climb to the nearest holder of that class. The
 * comment itself is written by the shared JavaScript suppression helper.
 */
package com.intellij.lang.typescript.compiler.languageService.codeFixes;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.lang.javascript.inspections.JSSuppressByCommentFix;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Silences the errors of the TypeScript compiler on a statement: a "// @ts-ignore" comment goes right before the
 * statement (the holder of the element at the caret), the compiler skips the errors of the line after it.
 */
public class TypeScriptSuppressByCommentFix implements IntentionAction, LowPriorityAction {
  private static final String TS_IGNORE = "@ts-ignore";

  @NotNull private final Class<? extends JSSuppressionHolder> myHolderClass;

  public TypeScriptSuppressByCommentFix(@NotNull Class<? extends JSSuppressionHolder> holderClass) {
    myHolderClass = holderClass;
  }

  @NotNull
  @Override
  public String getText() {
    return "Suppress with " + TS_IGNORE;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    // The family name is the same as the text, so the intention is listed under one label.
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    if (editor == null || file == null) {
      return false;
    }
    PsiElement element = findElement(editor, file);
    return element != null && getContainer(element) != null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    if (editor == null || file == null) {
      return;
    }
    PsiElement element = findElement(editor, file);
    PsiElement container = element == null ? null : getContainer(element);
    // A holder with no parent has no place before it to receive the comment, so nothing is done.
    if (container == null || container.getParent() == null) {
      return;
    }
    JSSuppressByCommentFix.suppressByComment(project, element, container, TS_IGNORE);
  }

  @Nullable
  private static PsiElement findElement(@NotNull Editor editor, @NotNull PsiFile file) {
    int offset = editor.getCaretModel().getOffset();
    PsiElement element = file.findElementAt(offset);
    // At the end of the file no element starts at the caret offset, so the character before it is
    // tried; at offset 0 there is nothing to fall back to.
    if (element == null && offset > 0) {
      element = file.findElementAt(offset - 1);
    }
    return element;
  }

  @Nullable
  private PsiElement getContainer(@NotNull PsiElement element) {
    // false lets the element itself count as the holder when it is already of that class.
    return PsiTreeUtil.getParentOfType(element, myHolderClass, false);
  }
}
