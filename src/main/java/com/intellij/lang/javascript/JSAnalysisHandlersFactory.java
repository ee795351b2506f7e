/*
 * Serves as the extension point from which JavaScript analysis code gets its visitors, checkers,
 * problem reporters and inspection suppressor, so a dialect can register a subclass that overrides
 * any of them. Lookup goes from an element to its detected dialect, then to the factory registered
 * for that dialect, falling back to a shared default instance. The default pieces are chained:
 * getFunctionSignatureChecker builds a type checker that reports through getProblemReporter into
 * the same ProblemsHolder, so overriding either method also changes what the signature checker
 * reports.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.inspections.JSDefaultInspectionSuppressor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.lang.javascript.validation.JSFunctionSignatureChecker;
import com.intellij.lang.javascript.validation.JSKeywordHighlighterVisitor;
import com.intellij.lang.javascript.validation.JSProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceChecker;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporterAdapter;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.lang.javascript.validation.JavaScriptAnnotatingVisitor;
import com.intellij.lang.javascript.validation.JavaScriptFunctionSignatureChecker;
import com.intellij.lang.javascript.validation.ValidateTypesUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnalysisHandlersFactory {
  public static final LanguageExtension<JSAnalysisHandlersFactory> EP_NAME = new LanguageExtension<>(
    "JavaScript.analysisHandlersFactory"
  );

  /**
   * Shared default returned whenever the language is unknown or no dialect-specific factory is
   * registered; it holds no state.
   */
  private static final JSAnalysisHandlersFactory DEFAULT_INSTANCE = new JSAnalysisHandlersFactory();

  /**
   * Use to get specialized instance of <code>JSAnalysisHandlersFactory</code>
   * @param element element, given language of that element will be used
   * to select current instance of <code>JSAnalysisHandlersFactory</code>
   */
  @NotNull
  public static JSAnalysisHandlersFactory forElement(@Nullable PsiElement element) {
    // A null element skips dialect detection and ends up with the default factory.
    Language dialect = element != null ? DialectDetector.languageOfElement(element) : null;
    return forLanguage(dialect);
  }

  @NotNull
  public static JSAnalysisHandlersFactory forLanguage(@Nullable Language dialect) {
    JSAnalysisHandlersFactory dialectSpecificFactory = dialect != null ? EP_NAME.forLanguage(dialect) : null;
    return dialectSpecificFactory != null ? dialectSpecificFactory : DEFAULT_INSTANCE;
  }

  @NotNull
  public JSAnnotatingVisitor createAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    return new JavaScriptAnnotatingVisitor(psiElement, holder);
  }

  public JSKeywordHighlighterVisitor createKeywordHighlighterVisitor(@NotNull AnnotationHolder holder, @NotNull DialectOptionHolder dialectOptionHolder) {
    return new JSKeywordHighlighterVisitor(holder, dialectOptionHolder);
  }

  @NotNull
  public JSReferenceChecker getReferenceChecker(@NotNull JSReferenceInspectionProblemReporter reporter) {
    return new JSReferenceChecker(reporter);
  }

  @NotNull
  public JSProblemReporter<Void> getProblemReporter(ProblemsHolder holder) {
    return new JSProblemReporter<Void>() {
      @Nullable
      @Override
      public Void registerProblem(PsiElement place, String message, @Nullable ProblemHighlightType highlightType, LocalQuickFix... fixes) {
        // The element's range is shortened first, then shifted back by the element's start because
        // ProblemsHolder takes a range relative to the element: an element at 100–140 shortened to
        // 100–110 is registered as 0–10.
        TextRange range = JSAnnotatorProblemReporter.shortenTextRange(place, place.getTextRange());
        JSReferenceInspectionProblemReporterAdapter.registerFixes(place, fixes);
        // A missing highlight type falls back to GENERIC_ERROR_OR_WARNING, so the severity follows
        // the inspection's configured level.
        if (highlightType == null) highlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
        holder.registerProblem(place, message, highlightType, range.shiftRight(-place.getTextRange().getStartOffset()),
                               fixes);
        // The reporter is typed Void, so callers get nothing back from registering a problem.
        return null;
      }
    };
  }

  @NotNull
  public JSTypeChecker getTypeChecker(ProblemsHolder holder) {
    // Built on getProblemReporter, so a subclass overriding that method changes where type
    // problems are reported.
    return new JSTypeChecker(getProblemReporter(holder));
  }
  
  @NotNull
  public JSFunctionSignatureChecker getFunctionSignatureChecker(@NotNull final ProblemsHolder holder) {
    JSTypeChecker typeChecker = getTypeChecker(holder);
    return new JavaScriptFunctionSignatureChecker(typeChecker) {
      @Override
      protected void registerProblem(JSCallExpression callExpression, String message, LocalQuickFix... fixes) {
        // The problem is anchored at the place ValidateTypesUtil picks from the call and its
        // argument list, not at the whole call expression.
        PsiElement place = ValidateTypesUtil.getPlaceForSignatureProblem(callExpression, callExpression.getArgumentList());
        holder.registerProblem(place, message, fixes);
      }
    };
  }

  @NotNull
  public InspectionSuppressor getInspectionSuppressor() {
    return JSDefaultInspectionSuppressor.INSTANCE;
  }
}
