// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a place reads a variable, writes it, or both.
 */
public abstract class ReadWriteAccessDetector {
  public enum Access {
    Read, Write, ReadWrite
  }

  public abstract boolean isReadWriteAccessible(@NotNull PsiElement element);

  public abstract boolean isDeclarationWriteAccess(@NotNull PsiElement element);

  @NotNull
  public abstract Access getReferenceAccess(@NotNull PsiElement referencedElement, @NotNull PsiReference reference);

  @NotNull
  public abstract Access getExpressionAccess(@NotNull PsiElement expression);
}
