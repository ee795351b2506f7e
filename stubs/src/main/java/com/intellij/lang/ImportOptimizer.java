// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Removes unused imports and orders the rest ({@code lang.importOptimizer}).
 */
public interface ImportOptimizer {
  boolean supports(@NotNull PsiFile file);

  @NotNull
  Runnable processFile(@NotNull PsiFile file);
}
