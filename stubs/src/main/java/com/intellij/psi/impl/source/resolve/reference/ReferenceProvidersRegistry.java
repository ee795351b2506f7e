// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

/**
 * The references that reference contributors give to an element. No contributors are registered
 * here, so an element gets none.
 */
public class ReferenceProvidersRegistry {
  @NotNull
  public static PsiReference[] getReferencesFromProviders(@NotNull PsiElement context) {
    return PsiReference.EMPTY_ARRAY;
  }
}
