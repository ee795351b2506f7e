package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reporter of the JavaScript reference inspections: in plain JavaScript, where nothing is known
 * for sure about the shape of objects, an unresolved reference that would be an error is reported
 * as a weak warning.
 */
public class JavaScriptReferenceInspectionProblemReporterAdapter extends JSReferenceInspectionProblemReporterAdapter {
  public JavaScriptReferenceInspectionProblemReporterAdapter(@NotNull ProblemsHolder holder) {
    super(holder);
  }

  @Override
  protected void reportUnresolvedRefProblem(@Nullable ProblemHighlightType highlightType,
                                            @Nullable List<LocalQuickFix> quickFixes,
                                            @NotNull PsiElement referenceNameElement,
                                            @NotNull String message) {
    // The type is adjusted before the base class turns null into LIKE_UNKNOWN_SYMBOL. So only an
    // explicit GENERIC_ERROR is softened.
    super.reportUnresolvedRefProblem(adjustHighlightType(referenceNameElement, highlightType), quickFixes, referenceNameElement, message);
  }

  @Nullable
  private static ProblemHighlightType adjustHighlightType(@NotNull PsiElement place, @Nullable ProblemHighlightType highlightType) {
    // Only plain JavaScript is softened; other dialects keep the error. Every other type,
    // including null, is returned unchanged.
    if (highlightType == ProblemHighlightType.GENERIC_ERROR && DialectDetector.isJavaScript(place)) {
      return ProblemHighlightType.WEAK_WARNING;
    }
    return highlightType;
  }
}
