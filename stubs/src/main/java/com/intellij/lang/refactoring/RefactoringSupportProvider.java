// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.refactoring;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.changeSignature.ChangeSignatureHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which refactorings a language supports and gives their handlers ({@code lang.refactoringSupport}).
 */
public abstract class RefactoringSupportProvider {
  public boolean isAvailable(@NotNull PsiElement context) {
    return true;
  }

  public boolean isSafeDeleteAvailable(@NotNull PsiElement element) {
    return false;
  }

  @Nullable
  public RefactoringActionHandler getIntroduceVariableHandler() {
    return null;
  }

  @Nullable
  public RefactoringActionHandler getExtractMethodHandler() {
    return null;
  }

  @Nullable
  public RefactoringActionHandler getIntroduceParameterHandler() {
    return null;
  }

  @Nullable
  public ChangeSignatureHandler getChangeSignatureHandler() {
    return null;
  }

  @Nullable
  public RefactoringActionHandler getIntroduceFieldHandler() {
    return null;
  }

  @Nullable
  public RefactoringActionHandler getPullUpHandler() {
    return null;
  }

  @Nullable
  public RefactoringActionHandler getExtractSuperClassHandler() {
    return null;
  }

  @Nullable
  public RefactoringActionHandler getExtractInterfaceHandler() {
    return null;
  }
}
