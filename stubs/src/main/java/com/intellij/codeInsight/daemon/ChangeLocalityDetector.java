// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which element to highlight again when an element changes (null: the default scope).
 */
public interface ChangeLocalityDetector {
  @Nullable
  PsiElement getChangeHighlightingDirtyScopeFor(@NotNull PsiElement changedElement);
}
