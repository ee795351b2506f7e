/*
 * Turns on refactoring support for plain CSS files only: an element qualifies when its file's
 * language is the CSS singleton and the file is not an injected fragment. The introduce-variable
 * action is served by a new CssExtractVariableHandler on each request.
 */
package com.intellij.lang.css.refactoring;

import com.intellij.lang.css.CSSLanguage;
import com.intellij.lang.css.refactoring.introduceVariable.CssExtractVariableHandler;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssRefactoringSupportProvider extends RefactoringSupportProvider {

  @Override
  public boolean isAvailable(@NotNull PsiElement context) {
    return context.getContainingFile().getLanguage() == CSSLanguage.INSTANCE &&
           !InjectedLanguageManager.getInstance(context.getProject()).isInjectedFragment(context.getContainingFile());
  }


  @Nullable
  @Override
  public RefactoringActionHandler getIntroduceVariableHandler() {
    return new CssExtractVariableHandler();
  }

}
