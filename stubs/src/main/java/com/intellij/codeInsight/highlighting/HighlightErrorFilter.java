// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.PsiErrorElement;
import org.jetbrains.annotations.NotNull;

/**
 * Decides whether a syntax error is shown.
 */
public abstract class HighlightErrorFilter {
  public abstract boolean shouldHighlightErrorElement(@NotNull PsiErrorElement element);
}
