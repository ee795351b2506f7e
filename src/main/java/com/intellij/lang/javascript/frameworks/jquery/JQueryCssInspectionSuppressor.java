/*
 * Inspection suppressor that never suppresses: isSuppressedFor returns false for every element and
 * tool id, and getSuppressActions offers no quick fixes, returning the shared empty array.
 */
package com.intellij.lang.javascript.frameworks.jquery;

import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JQueryCssInspectionSuppressor implements InspectionSuppressor {

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId) {
    return false;
  }

  @Override
  @NotNull
  public SuppressQuickFix[] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
    return SuppressQuickFix.EMPTY_ARRAY;
  }
}
