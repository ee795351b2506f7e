/*
 * Reports unresolved function references in TypeScript files as weak warnings by reusing the
 * shared TypeScript reference visitor. The checker provider is looked up for the holder's file. In
 * a batch run, where the holder is not on the fly, and the provider asks to skip errors, an empty
 * visitor is returned that reports nothing. Otherwise a reporter adapter over the holder is built,
 * the provider may wrap it, and the wrapped reporter drives the visitor.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporterAdapter;
import com.intellij.lang.javascript.validation.TypeScriptReferenceInspectionVisitor;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptUnresolvedFunctionInspection extends JSInspection {
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.unresolved.function.inspection.name");
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    final TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(holder.getFile());
    // Both conditions must hold: an on-the-fly run always gets the real visitor, even when the
    // provider skips errors.
    if (!holder.isOnTheFly() && provider.skipErrors()) {
      return new JSElementVisitor();
    }

    // Only the unresolved-function callback is overridden here; any other kind of problem is left
    // to the base adapter.
    final JSReferenceInspectionProblemReporterAdapter baseReporter = new JSReferenceInspectionProblemReporterAdapter(holder) {
      @Override
      public void reportUnresolvedFunctionError(@NotNull final PsiElement referenceNameElement,
                                                @Nullable final ProblemHighlightType highlightType,
                                                @NotNull final String message,
                                                @Nullable final List<LocalQuickFix> fixes) {
        // Arguments are reordered to match reportUnresolvedRefProblem: highlight type, fixes,
        // element, then message.
        reportUnresolvedRefProblem(highlightType, fixes, referenceNameElement, message);
      }
    };
    // The provider's reporter is passed in, not the adapter itself, so the provider can change how
    // the adapter's reports are made.
    return new TypeScriptReferenceInspectionVisitor(provider.getReferenceInspectionProblemReporter(baseReporter));
  }
}
