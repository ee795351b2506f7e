package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * Where the type and signature checks report their problems: an annotation holder, an inspection's
 * problems holder, or nowhere.
 *
 * @param <T> what a reported problem becomes, e.g. an annotation; Void when nothing is returned
 */
public interface JSProblemReporter<T> {
  /**
   * @param highlightType how the problem is shown; null leaves it to the reporter
   * @return what the problem became, or null
   */
  @Nullable
  T registerProblem(PsiElement place, String message, @Nullable ProblemHighlightType highlightType, LocalQuickFix... fixes);
}
