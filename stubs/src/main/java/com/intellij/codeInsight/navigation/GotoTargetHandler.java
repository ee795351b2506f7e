// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.navigation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Navigates to targets found from an element (e.g. implementations).
 */
public abstract class GotoTargetHandler {
  /**
   * The element navigated from and the targets found for it.
   */
  public static class GotoData {
    @NotNull public final PsiElement source;
    public PsiElement[] targets;

    public GotoData(@NotNull PsiElement source, PsiElement @NotNull [] targets) {
      this.source = source;
      this.targets = targets;
    }
  }
}
