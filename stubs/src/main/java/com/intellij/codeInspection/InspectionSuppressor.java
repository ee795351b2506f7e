// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides where an inspection is suppressed, and offers the fixes that suppress it.
 */
public interface InspectionSuppressor {
  boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId);

  SuppressQuickFix @NotNull [] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId);
}
