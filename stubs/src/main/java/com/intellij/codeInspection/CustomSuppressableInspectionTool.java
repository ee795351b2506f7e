// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An inspection that decides itself where it is suppressed.
 */
public interface CustomSuppressableInspectionTool {
  SuppressIntentionAction @Nullable [] getSuppressActions(@Nullable PsiElement element);

  boolean isSuppressedFor(@NotNull PsiElement element);
}
