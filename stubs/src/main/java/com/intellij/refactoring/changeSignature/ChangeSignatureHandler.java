// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes the signature of the method at the caret.
 */
public interface ChangeSignatureHandler extends RefactoringActionHandler {
  @Nullable
  PsiElement findTargetMember(@NotNull PsiFile file, @NotNull Editor editor);

  @Nullable
  PsiElement findTargetMember(@NotNull PsiElement element);

  @Nullable
  String getTargetNotFoundMessage();
}
