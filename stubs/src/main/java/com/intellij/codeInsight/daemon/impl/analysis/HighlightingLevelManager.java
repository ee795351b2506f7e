// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Decides whether files are highlighted and inspected. Everything is, here.
 */
public class HighlightingLevelManager {
  private static final HighlightingLevelManager ourInstance = new HighlightingLevelManager();

  @NotNull
  public static HighlightingLevelManager getInstance(@NotNull Project project) {
    // Gives the same instance for every project, unlike IntelliJ, where each project has its own.
    return ourInstance;
  }

  public boolean shouldInspect(@NotNull PsiElement psiRoot) {
    return true;
  }
}
