/*
 * Supplies the TypeScript versions of the JavaScript analysis parts: the annotating and
 * keyword-highlighting visitors, the reference checker, the problem reporter, the type checker and
 * the function signature checker. The checkers are built in a chain from one ProblemsHolder. The
 * signature checker wraps a type checker, and that type checker wraps a reporter, so all their
 * problems land in the same holder.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.JSFunctionSignatureChecker;
import com.intellij.lang.javascript.validation.JSKeywordHighlighterVisitor;
import com.intellij.lang.javascript.validation.JSProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceChecker;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporterAdapter;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.lang.javascript.validation.TypeScriptKeywordHighlighterVisitor;
import com.intellij.lang.javascript.validation.TypeScriptReferenceChecker;
import com.intellij.lang.typescript.validation.TypeScriptFunctionSignatureChecker;
import com.intellij.lang.typescript.validation.TypeScriptTypeChecker;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAnalysisHandlersFactory extends JSAnalysisHandlersFactory {
  @NotNull
  @Override
  public JSAnnotatingVisitor createAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    return new TypeScriptAnnotatingVisitor(psiElement, holder);
  }

  @Override
  public JSKeywordHighlighterVisitor createKeywordHighlighterVisitor(@NotNull AnnotationHolder holder,
                                                                     @NotNull DialectOptionHolder dialectOptionHolder) {
    // The dialect options are not passed on, so keyword highlighting here depends only on the
    // annotation holder.
    return new TypeScriptKeywordHighlighterVisitor(holder);
  }

  @NotNull
  @Override
  public JSReferenceChecker getReferenceChecker(@NotNull JSReferenceInspectionProblemReporter reporter) {
    return new TypeScriptReferenceChecker(reporter);
  }

  @NotNull
  @Override
  public JSProblemReporter<Void> getProblemReporter(final ProblemsHolder holder) {
    // The reporter registers the fixes through the adapter before handing the problem to the
    // holder. It returns null because its result type is Void.
    JSProblemReporter<Void> problemReporter = new JSProblemReporter<Void>() {
      @Nullable
      @Override
      public Void registerProblem(PsiElement place,
                                  String message,
                                  @Nullable ProblemHighlightType highlightType,
                                  final LocalQuickFix... fixes) {
        JSReferenceInspectionProblemReporterAdapter.registerFixes(place, fixes);
        // A null highlight type falls back to GENERIC_ERROR_OR_WARNING, so the holder always gets
        // a concrete type. The null range argument makes the problem cover the whole element.
        holder
          .registerProblem(place, message, highlightType == null ? ProblemHighlightType.GENERIC_ERROR_OR_WARNING : highlightType, null,
                           fixes);
        return null;
      }
    };
    return problemReporter;
  }

  @NotNull
  @Override
  public JSTypeChecker getTypeChecker(ProblemsHolder holder) {
    // Each call builds a fresh reporter around the given holder and does not share one across
    // checkers.
    return new TypeScriptTypeChecker(getProblemReporter(holder));
  }

  @NotNull
  @Override
  public JSFunctionSignatureChecker getFunctionSignatureChecker(@NotNull ProblemsHolder holder) {
    // The signature checker reports through a new type checker, which in turn reports through a
    // new reporter on the same holder.
    return new TypeScriptFunctionSignatureChecker(getTypeChecker(holder));
  }
}
