// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drops highlighting that should not be shown.
 */
public interface HighlightInfoFilter {
  boolean accept(@NotNull HighlightInfo highlightInfo, @Nullable PsiFile file);
}
