// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the references that an element's text holds.
 */
public abstract class PsiReferenceProvider {
  @NotNull
  public abstract PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context);

  public boolean acceptsTarget(@NotNull PsiElement target) {
    return true;
  }
}
