/*
 * Forwards each reporter call unchanged to one delegate. A subclass can override a single callback
 * to change its arguments or to skip it, and every other kind of problem still reaches the
 * delegate. Wrappers can be stacked, because the delegate may itself be a wrapper.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes every problem on to another reporter; subclasses change what they need on the way.
 */
public class JSReferenceInspectionProblemReporterWrapper implements JSReferenceInspectionProblemReporter {
  /**
   * Set once, in the constructor, and never replaced, so every forwarded call reaches the same
   * reporter.
   */
  @NotNull private final JSReferenceInspectionProblemReporter myDelegate;

  public JSReferenceInspectionProblemReporterWrapper(@NotNull JSReferenceInspectionProblemReporter delegate) {
    myDelegate = delegate;
  }

  @Override
  public void reportUnresolvedFunctionError(@NotNull PsiElement referenceNameElement,
                                            @Nullable ProblemHighlightType highlightType,
                                            @NotNull String message,
                                            @Nullable List<LocalQuickFix> quickFixes) {
    // Nulls are passed on as they come, so the delegate still applies its own defaults for a
    // missing highlight type or fix list.
    myDelegate.reportUnresolvedFunctionError(referenceNameElement, highlightType, message, quickFixes);
  }

  @Override
  public void reportUnresolvedVariableError(@NotNull PsiElement referenceNameElement,
                                            @Nullable ProblemHighlightType highlightType,
                                            @NotNull String message,
                                            @Nullable List<LocalQuickFix> quickFixes) {
    myDelegate.reportUnresolvedVariableError(referenceNameElement, highlightType, message, quickFixes);
  }

  @Override
  public void reportAccessibilityError(@NotNull PsiElement identifier,
                                       ProblemHighlightType highlightType,
                                       String message,
                                       @NotNull List<LocalQuickFix> fixes) {
    // Accessibility problems are forwarded just like unresolved ones. A subclass that only wants
    // to adjust unresolved references can leave this method alone.
    myDelegate.reportAccessibilityError(identifier, highlightType, message, fixes);
  }
}
