/*
 * Returns the comment injection found at the top element, ignoring the host itself, or null when
 * there is none.
 */
package com.intellij.plugins.intelliLang.inject;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCommentInjector extends JSInjectorBase {
  @Override
  @Nullable
  protected JSInjection getInjection(@NotNull PsiLanguageInjectionHost expression,
                                     @NotNull PsiElement topElement) {
    return JSLanguageInjectionSupport.getInstance().findCommentInjection(topElement, null);
  }
}
