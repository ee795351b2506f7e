// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.patterns.ElementPattern;
import org.jetbrains.annotations.NotNull;

/**
 * Takes reference providers together with the places they apply to; the registrar that
 * {@link com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry} hands to the
 * contributors keeps them.
 */
public class PsiReferenceRegistrar {
  public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern, @NotNull PsiReferenceProvider provider) {
    registerReferenceProvider(pattern, provider, 0.0);
  }

  /**
   * Drops the provider, unlike the IDE, which registers it for the pattern.
   */
  public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern,
                                                               @NotNull PsiReferenceProvider provider,
                                                               double priority) {
  }
}
