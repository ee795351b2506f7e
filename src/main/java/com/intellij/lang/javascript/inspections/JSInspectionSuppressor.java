package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The suppressor registered for JavaScript: it hands each element to the suppressor of the element's
 * dialect (see {@link JSAnalysisHandlersFactory#getInspectionSuppressor()}).
 */
public class JSInspectionSuppressor implements InspectionSuppressor {
  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId) {
    // The dialect is looked up for each element, so this one registered suppressor serves the
    // files of every dialect.
    return JSAnalysisHandlersFactory.forElement(element).getInspectionSuppressor().isSuppressedFor(element, toolId);
  }

  @Override
  public SuppressQuickFix @NotNull [] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
    // Uses the same dialect lookup as isSuppressedFor, so the offered actions and the check go
    // through the same suppressor.
    return JSAnalysisHandlersFactory.forElement(element).getInspectionSuppressor().getSuppressActions(element, toolId);
  }

  /**
   * The kind of element a suppression comment is put before and looked up at: the nearest enclosing
   * statement or declaration that may hold such a comment.
   */
  @NotNull
  public static Class<? extends JSSuppressionHolder> getHolderClass(@Nullable PsiElement element) {
    return JSSuppressionHolder.class;
  }
}
