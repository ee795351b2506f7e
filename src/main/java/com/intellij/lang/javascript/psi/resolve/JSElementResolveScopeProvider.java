package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A resolve scope provider that can give the scope of an element whose file it has no scope for
 * (an element of an injected fragment, of a file outside the project).
 */
public interface JSElementResolveScopeProvider {
  /**
   * The scope names at the element resolve in, or null to leave it to the file.
   */
  @Nullable
  GlobalSearchScope getElementResolveScope(@NotNull PsiElement element);
}
