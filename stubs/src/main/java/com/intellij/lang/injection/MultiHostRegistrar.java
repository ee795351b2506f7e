// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the pieces of host text that make up an injected file: start, add places, then done.
 */
public interface MultiHostRegistrar {
  @NotNull
  MultiHostRegistrar startInjecting(@NotNull Language language);

  @NotNull
  default MultiHostRegistrar startInjecting(@NotNull Language language, @Nullable String extension) {
    return startInjecting(language);
  }

  @NotNull
  MultiHostRegistrar addPlace(@NonNls @Nullable String prefix,
                              @NonNls @Nullable String suffix,
                              @NotNull PsiLanguageInjectionHost host,
                              @NotNull TextRange rangeInsideHost);

  void doneInjecting();
}
