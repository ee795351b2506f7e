package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reporter for an inspection: it reports nothing by default, and an inspection overrides the
 * kinds of problems it is about, usually with {@link #reportUnresolvedRefProblem}.
 */
public class JSReferenceInspectionProblemReporterAdapter implements JSReferenceInspectionProblemReporter {
  /**
   * Every problem this reporter raises goes to this holder; subclasses register through it too.
   */
  @NotNull protected final ProblemsHolder myHolder;

  public JSReferenceInspectionProblemReporterAdapter(@NotNull ProblemsHolder holder) {
    myHolder = holder;
  }

  /**
   * Reports nothing. An inspection that checks unresolved functions overrides this, usually with
   * reportUnresolvedRefProblem.
   */
  @Override
  public void reportUnresolvedFunctionError(@NotNull PsiElement referenceNameElement,
                                            @Nullable ProblemHighlightType highlightType,
                                            @NotNull String message,
                                            @Nullable List<LocalQuickFix> quickFixes) {
  }

  @Override
  public void reportUnresolvedVariableError(@NotNull PsiElement referenceNameElement,
                                            @Nullable ProblemHighlightType highlightType,
                                            @NotNull String message,
                                            @Nullable List<LocalQuickFix> quickFixes) {
  }

  @Override
  public void reportAccessibilityError(@NotNull PsiElement identifier,
                                       ProblemHighlightType highlightType,
                                       String message,
                                       @NotNull List<LocalQuickFix> fixes) {
  }

  /**
   * Registers an unresolved reference with its fixes; without a highlight type it is shown like an
   * unknown symbol.
   */
  protected void reportUnresolvedRefProblem(@Nullable ProblemHighlightType highlightType,
                                            @Nullable List<LocalQuickFix> quickFixes,
                                            @NotNull PsiElement referenceNameElement,
                                            @NotNull String message) {
    // The fixes get their element pointer before they are handed to the holder with the problem.
    final LocalQuickFix[] fixes = registerFixes(referenceNameElement, quickFixes);
    myHolder.registerProblem(referenceNameElement, message,
                             highlightType != null ? highlightType : ProblemHighlightType.LIKE_UNKNOWN_SYMBOL, fixes);
  }

  /**
   * Ties the fixes that act on a registered element to the place of the problem, and returns them
   * as an array.
   */
  @NotNull
  public static LocalQuickFix[] registerFixes(@NotNull PsiElement place, @Nullable List<LocalQuickFix> fixes) {
    // A null list and an empty list both give the shared empty array.
    if (fixes == null || fixes.isEmpty()) return LocalQuickFix.EMPTY_ARRAY;
    return registerFixes(place, fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
  }

  /**
   * Ties the fixes that act on a registered element to the place of the problem; all of them share
   * one pointer to it.
   */
  @NotNull
  public static LocalQuickFix[] registerFixes(@NotNull PsiElement place, LocalQuickFix @Nullable ... fixes) {
    // A null array comes back as the empty array, so the result is never null.
    if (fixes == null) return LocalQuickFix.EMPTY_ARRAY;
    // Each FixAndIntentionAction gets the pointer the previous one returned, so a pointer made
    // once is passed on to the rest.
    SmartPsiElementPointer<PsiElement> pointer = null;
    for (LocalQuickFix fix : fixes) {
      if (fix instanceof FixAndIntentionAction) {
        pointer = ((FixAndIntentionAction)fix).registerElementRefForFix(place, pointer);
      }
    }
    // The same array is returned. Fixes of other kinds are left untouched.
    return fixes;
  }
}
