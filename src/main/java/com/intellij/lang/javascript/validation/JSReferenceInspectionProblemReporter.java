/*
 * Declares the three callbacks that a reference checker reports through, one per kind of problem.
 * Implementations choose which callbacks turn into problems. Wrappers can also sit between a
 * checker and the final reporter.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the problems of the reference checks (see {@link JSReferenceChecker}), one method per kind
 * of problem, so that each inspection reports only its own kind.
 */
public interface JSReferenceInspectionProblemReporter {
  /**
   * A null highlight type and a null fix list are both allowed here. The adapter's
   * reportUnresolvedRefProblem shows a null type as an unknown symbol and treats null fixes as
   * none.
   */
  void reportUnresolvedFunctionError(@NotNull PsiElement referenceNameElement,
                                     @Nullable ProblemHighlightType highlightType,
                                     @NotNull String message,
                                     @Nullable List<LocalQuickFix> quickFixes);

  void reportUnresolvedVariableError(@NotNull PsiElement referenceNameElement,
                                     @Nullable ProblemHighlightType highlightType,
                                     @NotNull String message,
                                     @Nullable List<LocalQuickFix> quickFixes);

  /**
   * Unlike the two unresolved callbacks, this one needs a non-null fix list. The highlight type
   * and the message carry no nullness annotation.
   */
  void reportAccessibilityError(@NotNull PsiElement identifier,
                                ProblemHighlightType highlightType,
                                String message,
                                @NotNull List<LocalQuickFix> fixes);
}
