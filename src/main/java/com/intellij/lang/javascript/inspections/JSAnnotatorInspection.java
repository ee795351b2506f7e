/*
 * Registers an inspection whose visitor reports nothing, so the inspection produces no problems
 * through its own visit. It is marked as an UnfairLocalInspectionTool and offers no batch suppress
 * actions, and its short name is derived from the class.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.ex.UnfairLocalInspectionTool;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnnotatorInspection extends JSInspection implements UnfairLocalInspectionTool {
  public static final String SHORT_NAME = calcShortNameFromClass(JSAnnotatorInspection.class);

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    // The empty visitor visits elements without registering problems.
    return PsiElementVisitor.EMPTY_VISITOR;
  }

  @Override
  @NotNull
  public SuppressQuickFix[] getBatchSuppressActions(@Nullable final PsiElement element) {
    // Returning the empty array means no suppress options are offered in batch mode.
    return SuppressQuickFix.EMPTY_ARRAY;
  }
}
