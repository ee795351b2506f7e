/*
 * Suppresses JavaScript inspections through suppression comments at statement level and supplies
 * the matching comment-based suppress fix. Both methods pass the holder class chosen by
 * JSInspectionSuppressor for the element, so checks and fixes agree on where the comment goes.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDefaultInspectionSuppressor implements InspectionSuppressor {
  /**
   * Shared stateless instance.
   */
  public static final JSDefaultInspectionSuppressor INSTANCE = new JSDefaultInspectionSuppressor();

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId) {
    return SuppressionUtil.isSuppressedInStatement(element, toolId, JSInspectionSuppressor.getHolderClass(element));
  }

  @NotNull
  @Override
  public SuppressQuickFix[] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
    final HighlightDisplayKey highlightDisplayKey = HighlightDisplayKey.findById(toolId);
    // The tool id must be registered with a display key; the assertion message reports the failing
    // id.
    assert highlightDisplayKey != null : toolId;
    return new SuppressQuickFix[]{JSFixFactory.getInstance().suppressByCommentFix(highlightDisplayKey, JSInspectionSuppressor.getHolderClass(element))};
  }
}
