/*
 * Decides how TypeScript problems are reported and which type checker is used, and lets registered
 * extensions take over for the elements they accept. getCheckerProvider picks the first extension
 * whose isAvailable accepts the element and otherwise returns DEFAULT. The reporter wrappers
 * adjust problems in the same order: with skipErrors on they become information-level, and in
 * files with out-of-project references non-weak problems are downgraded to
 * GENERIC_ERROR_OR_WARNING. Subclasses change this behaviour by overriding skipErrors,
 * isWarningOnly, getAdjustedTypeCheckProblemPlace, isAvailable and the type checker factories.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.lang.javascript.validation.JSProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporterWrapper;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.lang.typescript.validation.TypeScriptTypeChecker;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("MethodMayBeStatic")
public class TypeScriptAnnotatorCheckerProvider {
  /**
   * The shared base instance, returned whenever no registered extension applies.
   */
  public static final TypeScriptAnnotatorCheckerProvider DEFAULT = new TypeScriptAnnotatorCheckerProvider();

  public static final ExtensionPointName<TypeScriptAnnotatorCheckerProvider> EP =
    ExtensionPointName.create("JavaScript.TypeScriptAnnotatorCheckerProvider");

  /**
   * This custom severity reuses ERROR's numeric value, so it ranks the same as an error while
   * carrying its own name.
   */
  public static final HighlightSeverity TS_INFORMATION = new HighlightSeverity("TS Annotation info", HighlightSeverity.ERROR.myVal);

  @NotNull
  public static TypeScriptAnnotatorCheckerProvider getCheckerProvider(PsiElement element) {
    Project project = element.getProject();

    ExtensionsArea area = Extensions.getArea(project);
    // When the project's extension area has no such point, the default is returned without
    // querying any extensions.
    if (!area.hasExtensionPoint(EP.getName())) {
      return DEFAULT;
    }

    // Extensions are tried in list order, and the first one that accepts the element wins.
    for (TypeScriptAnnotatorCheckerProvider provider : EP.getExtensionList(project)) {
      if (provider.isAvailable(element)) {
        return provider;
      }
    }

    return DEFAULT;
  }

  @NotNull
  public JSAnnotatorProblemReporter getProblemReporter(@NotNull AnnotationHolder holder) {
    final JSAnnotatorProblemReporter reporter = new JSAnnotatorProblemReporter(holder) {
      @Override
      public Annotation registerProblem(@Nullable PsiElement node,
                                        @Nullable TextRange range,
                                        String message,
                                        @Nullable ProblemHighlightType highlightType,
                                        @Nullable String inspectionToolId,
                                        @Nullable LocalQuickFix[] localFixes,
                                        @NotNull IntentionAction[] intentionActions) {
        // When skipErrors is on and the holder is in batch mode, the problem is dropped entirely
        // and no annotation is made.
        if (skipErrors() && holder.isBatchMode()) {
          return null;
        }

        // Here the message and highlightType are ignored. A message-less annotation is created at
        // getSeverity over the given range, or over the node's whole text range if none is given.
        // Fixes and intentions are attached, with the inspection key found from the tool id when
        // one is supplied.
        if (skipErrors() && node != null) {
          if (range == null) {
            range = node.getTextRange();
          }
          HighlightDisplayKey key = inspectionToolId != null ? HighlightDisplayKey.find(inspectionToolId) : null;

          Annotation annotation = holder.createAnnotation(getSeverity(), range, null);
          JSAnnotatorProblemReporter.registerIntentionAndFixes(node, localFixes, intentionActions, annotation, node.getContainingFile(), key);
          return annotation;
        }

        // For example, an ERROR in a file with out-of-project references becomes
        // GENERIC_ERROR_OR_WARNING, while a WEAK_WARNING stays as it is. A null node never
        // downgrades, because isWarningOnly(null) is false.
        if (isWarningOnly(node) && highlightType != ProblemHighlightType.WEAK_WARNING) {
          highlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
        }

        return super.registerProblem(node, range, message, highlightType, inspectionToolId, localFixes, intentionActions);
      }
    };
    return reporter;
  }

  @NotNull
  public JSReferenceInspectionProblemReporter getReferenceInspectionProblemReporter(@NotNull JSReferenceInspectionProblemReporter baseReporter) {
    JSReferenceInspectionProblemReporter reporter = new JSReferenceInspectionProblemReporterWrapper(baseReporter) {
      @Override
      public void reportAccessibilityError(@NotNull PsiElement identifier,
                                           ProblemHighlightType highlightType,
                                           String message,
                                           @NotNull List<LocalQuickFix> fixes) {
         // The accessibility, unresolved-function and unresolved-variable reports all recompute
         // their highlight type through the same rule before delegating to the wrapped reporter.
         highlightType = updateHighlightingType(identifier, highlightType);
         super.reportAccessibilityError(identifier, highlightType, message, fixes);
      }

      @Override
      public void reportUnresolvedFunctionError(@NotNull PsiElement referenceNameElement,
                                                @Nullable final ProblemHighlightType problemHighlightType,
                                                @NotNull final String message,
                                                @Nullable List<LocalQuickFix> quickFixes) {
        final ProblemHighlightType updatedHighlightType = updateHighlightingType(referenceNameElement, problemHighlightType);
        super.reportUnresolvedFunctionError
          (referenceNameElement, updatedHighlightType, message, quickFixes);
      }

      @Override
      public void reportUnresolvedVariableError(@NotNull PsiElement referenceNameElement,
                                                @Nullable final ProblemHighlightType problemHighlightType,
                                                @NotNull final String message,
                                                @Nullable List<LocalQuickFix> quickFixes) {
        final ProblemHighlightType updatedHighlightType = updateHighlightingType(referenceNameElement, problemHighlightType);
        super.reportUnresolvedVariableError
          (referenceNameElement, updatedHighlightType, message, quickFixes);
      }
    };
    return reporter;
  }

  /**
   * The order of the checks matters: skipErrors wins over the warning downgrade, so such an
   * element becomes INFORMATION even in a warning-only file. With a null element, neither check
   * fires and the incoming type is kept, even if it is null.
   */
  private ProblemHighlightType updateHighlightingType(@Nullable PsiElement referenceNameElement,
                                                      @Nullable ProblemHighlightType highlightType) {
    ProblemHighlightType updatedHighlightType;
    if (skipErrors() && referenceNameElement != null) {
      updatedHighlightType = ProblemHighlightType.INFORMATION;
    }
    else if (isWarningOnly(referenceNameElement) && highlightType != ProblemHighlightType.WEAK_WARNING) {
      updatedHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    }
    else {
      updatedHighlightType = highlightType;
    }
    return updatedHighlightType;
  }

  @NotNull
  public <T> JSProblemReporter<T> getTypeCheckProblemReporter(@NotNull final JSProblemReporter<? extends T> baseReporter) {
    JSProblemReporter<T> reporter = new JSProblemReporter<T>(){
      @Nullable
      @Override
      public T registerProblem(PsiElement place, String message, @Nullable ProblemHighlightType highlightType, LocalQuickFix... fixes) {
        // The severity is adjusted first, and then the place. coalesce keeps the adjusted place
        // when it is non-null and the original place otherwise. The base
        // getAdjustedTypeCheckProblemPlace returns null, so by default the original place is used.
        ProblemHighlightType updatedHighlightType = updateHighlightingType(place, highlightType);
        PsiElement placeToUse = ObjectUtils.coalesce(getAdjustedTypeCheckProblemPlace(place), place);
        return baseReporter.registerProblem(placeToUse, message, updatedHighlightType, fixes);
      }
    };
    return reporter;
  }

  @NotNull
  private static HighlightSeverity getSeverity() {
    // In unit test mode the platform's INFORMATION severity is used instead of TS_INFORMATION.
    return ApplicationManager.getApplication().isUnitTestMode() ? HighlightSeverity.INFORMATION : TS_INFORMATION;
  }

  protected boolean isWarningOnly(@Nullable PsiElement currentElement) {
    if (currentElement != null) {
      PsiFile file = currentElement.getContainingFile();
      // Only elements in a JSFile can be warning-only. Elements in other file types, and null
      // elements, return false.
      return file instanceof JSFile && JSFixFactory.getInstance().typeScriptReferencePathValidator().hasOutOfProjectReferences((JSFile)file);
    }
    return false;
  }

  @Nullable
  protected PsiElement getAdjustedTypeCheckProblemPlace(PsiElement place) {
    return null;
  }

  /**
   * The base provider never suppresses errors, so the skipErrors branches only apply in
   * subclasses.
   */
  public boolean skipErrors() { return false; }

  @NotNull
  public JSTypeChecker getTypeChecker(@NotNull JSProblemReporter<?> problemReporter) {
    // This delegates to getNonEmptyTypeChecker, so a subclass can override either method to supply
    // a different checker.
    return getNonEmptyTypeChecker(problemReporter);
  }

  public JSTypeChecker getNonEmptyTypeChecker(@NotNull JSProblemReporter<?> reporter) {
    return new TypeScriptTypeChecker(reporter);
  }

  protected boolean isAvailable(@NotNull PsiElement context) {
    // The base provider accepts every element, so a registered extension that does not override
    // this is chosen for all elements.
    return true;
  }
}
